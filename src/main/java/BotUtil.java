/*
 * Static helpers for a bot, covering file setup, tokenizing, timestamps, console output,
 * case-insensitive matching, fetching a URL's text and scraping text between markers. The methods
 * keep no state between calls, and errors are reported through printLn rather than thrown.
 * GetStringsBetween can pass its result to StripHtml, which in turn uses ReplaceStrings to turn
 * &nbsp; into spaces.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class BotUtil {
 static final boolean DEBUG = true;

 // Creates the file if it does not exist; returns whether it existed before
 public static boolean CheckFile(String s) {
     try {
             File file = new File(s);
             if (file.exists()) {
                 return true;
             } else {
                 file.createNewFile();
                 return false;
             }
     } catch (Exception e) { printLn("Error in CheckFile: " + e.getMessage()); }
     // Reached only when checking or creating throws, so a failure returns the same value as a
     // file that was just created.
     return false;
 }

public static String TryGetNextToken(StringTokenizer st, String delimiters)
{

        if (st.hasMoreTokens())
        {
                // Passing delimiters to nextToken also changes the tokenizer's delimiter set for
                // every later call on st.
                return st.nextToken(delimiters);
        }
        return "";
}

 public static String GetCurrentTime() {
     Date dt = new java.util.Date();
     // Formatted with the default locale's date-time style.
     return DateFormat.getDateTimeInstance().format(dt);

 }

 public static void printLn(String s) {  System.out.println(s); }


 public static boolean StringContains(String strOriginal, String strSubString) {
     // Both sides are upper-cased, so "Hello" contains "ELL"; an empty strSubString gives index 0
     // and therefore true.
     if (strOriginal.toUpperCase().indexOf(strSubString.toUpperCase())>= 0) {
        return true;
     }  else {
         return false;
     }
 }

 public static String OpenUrl(String sAddress) {
      String sTmp = "";
      try {
           URL url = new URL(sAddress);
           URLConnection URLConn = url.openConnection();
           String line = "";

           URLConn.setDoInput(true);
           URLConn.setUseCaches(false);
           // Lines are joined with no separator, so line breaks in the response are lost; if
           // reading fails partway, the text read so far is returned.
           BufferedReader in = new BufferedReader(new InputStreamReader(URLConn.getInputStream()));
           try {

                   while (line != null) {
                          line = in.readLine();
                          if (line != null) {
                                 sTmp += line;
                          }
                  }
           }  catch (IOException etwo) { printLn(etwo.getMessage()); }
              in.close();
              return sTmp;
      } catch (Exception e) { return "<empty>";}
 }

 public static String StripHtml(String s) {
  String toRet = "";
  int iStart = 0;
  int iEnd = -1;
  // Add border for finding a text ending
  s = "<>" + s + "<>";
  for (int i=0; i < s.length(); i++)
  {
   if (s.charAt(i) == '<')
    {
     iStart = i;

     // Text is copied only when a '>' has been seen and at least one character lies between it and
     // this '<'.
     if (iEnd > 0 && iEnd + 1 < iStart) {
      toRet += s.substring(iEnd + 1, iStart);
     }
    }
    else if (s.charAt(i) == '>')
    {
     iEnd = i;
    }
  }

  // Remove space
  toRet = ReplaceStrings(toRet, "&nbsp;", " ");

  return toRet;
 }

 // Collects every piece found between str_from and str_to (case-insensitive), each wrapped in str_before/str_after
 public static String GetStringsBetween(String strall, String str_from, String str_to, String str_before, String str_after, boolean cutsubstring, boolean cuthtml)
 {
  String tmps = "", str_from_up = str_from.toUpperCase(), str_to_up = str_to.toUpperCase(), strup = strall.toUpperCase();
    int pos_start = 0;
    int pos_end = 0;
    int pos_search = 0;
  String strfound = "";

        while ((pos_search >= 0) && (pos_search < strall.length()))
        {
            pos_start = strup.indexOf(str_from_up, pos_search);
            // When no start marker is found, pos_start is -1; the check below then fails and the
            // loop ends.
            pos_end = strup.indexOf(str_to_up, pos_start + str_from_up.length());
            if ((pos_start >= 0) && (pos_end >= 0) && (pos_start < strall.length()) && (pos_end < strall.length()) && (pos_start < pos_end) && (pos_start >= pos_search))
               {
                        if (cutsubstring)
                        {
                                tmps = strall.substring(pos_start, pos_end + str_to_up.length());
                        }
                        else
                        {
                                tmps = strall.substring(pos_start + str_from_up.length(), pos_end);
                                printLn("tmps: " + tmps);
                        }

                        // Whitespace-only pieces are appended without the before/after wrappers.
                        if (!tmps.trim().equals("")) {
                         tmps = str_before + tmps + str_after;
                  }
                        strfound += tmps;
                        // Searching resumes at the last character of the closing marker, so that
                        // marker can't also be matched as the next start.
                        pos_search = pos_end + str_to_up.length() - 1;
               }
               else break;
        }

  if (cuthtml) strfound = StripHtml(strfound);

        return strfound;
 }

  public static String ReplaceStrings(String strMain, String strOld, String strNew)
  {
   int tmpPos = 0;
   int tmpPos2 = 0;
   int lngFromStrLen = strOld.length();
   String strToRet = "";

   try
   {
    while ((tmpPos2 = strMain.indexOf(strOld, tmpPos2)) >= 0)
    {
     // Copies the text since the previous match, then the replacement. For "a&nbsp;b" with " "
     // this builds "a ", and the tail adds "b".
     strToRet = strToRet + strMain.substring(tmpPos, tmpPos2) + strNew;
     tmpPos2+=lngFromStrLen;
     tmpPos = tmpPos2;
    }

    strToRet = strToRet + strMain.substring(tmpPos, strMain.length());
   }
   catch (Exception ex){}

   return strToRet;

  }

 public static void CreateEmptyFile(String sName) {
                try
                 {
                  File ff = new File(sName);
                  // Deleting first and then creating leaves a zero-length file, whether or not one
                  // existed before.
                  ff.delete();
                  ff.createNewFile();
                  } catch (Exception e) { printLn("Error in CreateEmptyFile while opening messages.dat for writing, description: " + e.getMessage()); }

 }


}
