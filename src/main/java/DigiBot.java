/*
 * Runs a chat bot that logs in through BotAPI with four command-line arguments. It keeps its data
 * in files named after the bot account: stored messages, login records, actions, commands and
 * properties. The constructor creates missing default files, loads every file and connects.
 * loginComplete then starts a Timer that calls Idle every interval milliseconds. Each Idle tick
 * compares the user list to detect logins, delivers stored messages, fires Idle actions and can
 * reload the configuration. Room and private messages pass through CheckContainAction and
 * ParseCommand, which look up a botcommand by its word and route the reply by an origin code. Idle
 * runs on the Timer's background thread, yet it reads and changes the same Vectors and Properties
 * as the BotAPI callbacks.
 */
import com.lanvitec.digichat.client.bot.Bot;
import com.lanvitec.digichat.client.bot.BotAPI;

import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DigiBot implements Bot
{
	/**
	 * Printed when main receives anything other than exactly four arguments.
	 */
	static final String UsageString = "DigiBot paramaters are:\n\t<account name> <password> <host> <site id>\n";

	public static void main(String[] args)
	{
		// The fourth argument, the site id, is later parsed with Integer.parseInt. A non-numeric
		// value makes the connect step print an error and exit.
		if (args.length != 4)
		{
			BotUtil.printLn(UsageString);
			System.exit(0);
		}

		// The Timer is static and shared by every DigiBot in the process, including those made by
		// newBotInstance. It must exist before construction, because loginComplete schedules on
		// it.
		timer = new Timer();
		// The constructor does all the work, so the reference is not kept.
		DigiBot myBot = new DigiBot(args);
	}

	//store the usernames & login timestamps of users, and whether they
	//have sent the password to the bot privately
	class userData
	{
		public String name;
		/**
		 * Holds a login timestamp taken from BotUtil.GetCurrentTime.
		 */
		public String from;
		public String to;
		/**
		 * This flag is not persisted: ReadLogins sets it to false and WriteLogins never writes it,
		 * so password access lasts only while the process runs.
		 */
		public boolean haspwd;
	}

	//store messages, which will be send to users a signon
	class userMessage
	{
		/**
		 * The recipient's name, matched case-insensitively against online users in
		 * CheckForMessages.
		 */
		public String name;
		public String message;
		public String from;
		public String timestamp;
	}

	/**
	 * Holds one parsed line of the commands file.
	 */
	class botcommand
	{
		/**
		 * The word users type, compared case-insensitively in ParseCommand and SendHelp.
		 */
		public String cmd;
		public int numargs;
		/**
		 * Short usage text, for example "help <command>".
		 */
		public String helpsmall;
		public String helplarge;
		/**
		 * Selects the handler in ParseCommand. For URL commands it reads "OpenUrl
		 * <url>@@<start>@@<end>".
		 */
		public String function;
		/**
		 * When true, the command needs HasPassword unless the call comes from the bot itself
		 * (origin 1).
		 */
		public boolean pwdprot;
	}

	//class that is called every 'interval' milliseconds
	//and runs the bot's idle processing
	static class CheckUsers extends TimerTask
	{
		private final DigiBot bot;

		CheckUsers(DigiBot bot)
		{
			this.bot = bot;
		}

		public void run()
		{
			if (bot.botAPI != null)
			{
				// Runs on the Timer's background thread, not on the thread that calls BotAPI
				// callbacks.
				bot.Idle();
			}
		}
	}

	public DigiBot(String[] args)
	{
		//Initialize the BotAPI class
		botname = args[0];
		// Host and site are kept so that newBotInstance can log a second account into the same
		// site.
		address = args[2];
		site = args[3];

		// Default files are created before any read, so the readers below find them. When the
		// properties file is missing, defaults are written and loaded here.
		TryCreateStandardFiles();
		botAPI = new BotAPI(this);
		ReadMessages();
		ReadLogins();
		ReadBotCommands();
		ReadActions();
		//initialize the timed event class
		checkUsers = new CheckUsers(this);
		iter = 0;
		// Properties.load adds keys into the same object. A second load therefore overwrites
		// matching keys and leaves keys that exist only in earlier loads.
		ReadBotProperties();

		try
		{
			// Any failure here, including a non-numeric site id, prints the error and ends the
			// whole process.
			botAPI.connect(args[0], args[1], args[2], Integer.parseInt(args[3]), null);
		}
		catch (Exception e)
		{
			BotUtil.printLn("An error has occurred while logging in.");
			e.printStackTrace();
			System.exit(0);
		}

		BotUtil.CheckFile(botproperties.getProperty("loginshtmlfile"));
	}
	/**
	 * Writes the current online list and the properties back before exiting.
	 */
	public void closeDown()
	{
		WriteLoginsHtml();
		SaveBotProperties();
		System.exit(0);
	}

	public void loginComplete(boolean result)
	{
		try
		{
			if (result)
			{
				// Delay 0 and period interval, so Idle runs at once and then every 100 ms by
				// default. A TimerTask can be scheduled only once, so a second successful login
				// throws, and the empty catch swallows it.
				timer.schedule(checkUsers, 0, interval);
				// An empty room setting leaves the bot wherever the server put it.
				String room = botproperties.getProperty("room", "");
				if (room.compareToIgnoreCase("") != 0)
				{
					botAPI.enterRoom(room, "");
				}
				// The default "1000" is used only when the key is absent. The generated file
				// writes "icon=" with an empty value, so parseInt("") throws and is swallowed
				// after the room has been entered.
				botAPI.setIconID(Integer.parseInt(botproperties.getProperty("icon", "1000")));
			}
		}
		catch (Exception e)
		{
		}
	}

	public void receiveMessage(String userName, String message)
	{
		// Contains-actions are checked on every room message before any command handling.
		CheckContainAction(userName, message);
		BotUtil.printLn("Message to room from " + userName + ": " + message);

		//Check if this message has been send to the bot
		if (message.compareToIgnoreCase("/help") == 0)
		{
			SendMsg(botproperties.getProperty("helproom", ""));
		}
		else if (message.charAt(0) == '/')
		{
			// The slash is stripped and origin 2 makes ParseCommand return the reply instead of
			// sending it. An unknown "/foo" returns "foo", which is then posted.
			SendMsg(ParseCommand(message.substring(1, message.length()), userName, 2));
		}
	}

	public void receivePrivateMessage(String fromUser, String message)
	{
		// Origin 0: ParseCommand sends any reply privately itself, so its return value is ignored.
		ParseCommand(message, fromUser, 0);
	}

	public void rejectLogin(String message)
	{
		BotUtil.printLn("The server rejected the login: " + message);
		System.exit(0);
	}

	/**
	 * Replaces every login record with this name, compared case-insensitively, by a fresh one
	 * stamped now. The new record has haspwd false, so an earlier password flag is not carried
	 * over.
	 */
	public void receiveProfile(String userName, Properties profile)
	{

		userData ld = null;
		for (int i = 0; i < Logins.size(); i++)
		{
			if (((userData) Logins.elementAt(i)).name.compareToIgnoreCase(userName) == 0)
			{
				Logins.remove(i);
				// Steps back so the element that shifted into slot i is checked as well.
				i--;
			}
		}

		ld = new userData();
		ld.from = BotUtil.GetCurrentTime();
		ld.name = userName;

		Logins.add(ld);

		WriteLogins();
		WriteLoginsHtml();

		// Dumps the received profile to standard output.
		profile.list(System.out);
	}

	/**
	 * Each line reads function,numargs,pwdprot,cmd,helpsmall,helplarge. For example,
	 * "helpcommand,1,0,help,help <command>,Lists the available commands" gives function
	 * helpcommand, pwdprot false, cmd help and helpsmall "help <command>".
	 */
	private void ReadBotCommands()
	{
		RandomAccessFile commandsfile = null;

		try
		{
			// If the open fails, commandsfile stays null. The readLine below then throws into the
			// second catch after BotCommands was cleared, so the bot is left with no commands.
			commandsfile = new RandomAccessFile(botname + "commands.dat", "r");
		}
		catch (FileNotFoundException e)
		{
			BotUtil.printLn("Error while reading " + botname + "commands.dat, description: " + e.getMessage());
		}

		try
		{
			// Clearing first makes a realtime reload from Idle replace the list instead of
			// appending to it.
			BotCommands.clear();

			String strline = commandsfile.readLine();
			while (strline != null)
			{
				// Passing "," to each nextToken switches the delimiter set to commas only.
				// Consecutive commas are skipped, so an empty field shifts every later field left.
				StringTokenizer x = new StringTokenizer(strline);
				botcommand cc = new botcommand();
				cc.function = x.nextToken(",");//function to be executed
				// A non-numeric field throws, which stops reading the rest of the file. Commands
				// already added stay.
				cc.numargs = Integer.parseInt(x.nextToken(","));
				// commands only available to users who entered the password
				cc.pwdprot = Integer.parseInt(x.nextToken(",")) != 0;
				cc.cmd = x.nextToken(",");//command;
				// Help text for small display
				cc.helpsmall = x.nextToken(",");

				// when no password is needed for the user, add to help text,
				// in all other cases user should do help [command]
				if (!cc.pwdprot)
				{
					HELP_MSG += "\r\n" + cc.helpsmall;
				}
				// Help text for help [command]
				cc.helplarge = x.nextToken(",");
				while (x.hasMoreTokens())
				{
					// Commas inside the long help text were split off as tokens, so they are put
					// back here.
					cc.helplarge += "," + x.nextToken(",");
				}

				BotCommands.add(cc);
				BotUtil.printLn("command read: " + strline);
				strline = commandsfile.readLine();
			}
			commandsfile.close();
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while reading " + botname + "commands.dat, description: " + e.getMessage());
		}
	}

	/**
	 * Lines are stored raw. CheckIdleMessages reads lines of the form
	 * "Idle,<seconds>,<action>,<value>" and CheckContainAction reads
	 * "Contains,<text>,<action>,<value>".
	 */
	public void ReadActions()
	{
		RandomAccessFile actionsfile = null;

		try
		{
			actionsfile = new RandomAccessFile(botname + "Actions.dat", "r");
		}
		catch (FileNotFoundException e)
		{
			BotUtil.printLn("Error while reading " + botname + "Actions.dat, description: " + e.getMessage());
		}

		try
		{
			// Clearing first keeps realtime reloads from duplicating actions.
			Actions.clear();

			String strline = actionsfile.readLine();
			while (strline != null)
			{
				Actions.add(strline);
				BotUtil.printLn("action read: " + strline);
				strline = actionsfile.readLine();
			}
			actionsfile.close();
		}
		catch (IOException e)
		{
			BotUtil.printLn("Error while reading " + botname + "Actions.dat, description: " + e.getMessage());
		}
	}

	private void ReadLogins()
	{
		RandomAccessFile loginsfile = null;

		try
		{
			loginsfile = new RandomAccessFile(botname + "logins.dat", "r");
		}
		catch (FileNotFoundException e)
		{
			BotUtil.printLn("Error while reading logins.dat, description: " + e.getMessage());
		}
		StringTokenizer x = null;
		try
		{
			String strline = loginsfile.readLine();
			BotUtil.printLn(strline);
			Logins.clear();
			while (strline != null)
			{
				// StringTokenizer treats "@@" as a set of characters, so any single '@', for
				// example inside a name, also splits the line.
				x = new StringTokenizer(strline, "@@");

				if (x.countTokens() >= 3)
				{
					userData md = new userData();

					md.name = BotUtil.TryGetNextToken(x, "@@");
					md.from = BotUtil.TryGetNextToken(x, "@@");
					md.to = BotUtil.TryGetNextToken(x, "@@");
					md.haspwd = false;

					Logins.add(md);
				}

				strline = loginsfile.readLine();
			}
			loginsfile.close();
		}
		catch (IOException e)
		{
			BotUtil.printLn("Error while reading logins.dat, description: " + e.getMessage());
		}
	}

	private void ReadMessages()
	{
		RandomAccessFile messagesfile = null;

		try
		{
			messagesfile = new RandomAccessFile(botname + "messages.dat", "r");
		}
		catch (FileNotFoundException e)
		{
			BotUtil.printLn("Error while reading messages.dat, description: " + e.getMessage());
		}
		StringTokenizer x = null;
		try
		{
			String strline = messagesfile.readLine();
			BotUtil.printLn(strline);
			Messages.clear();
			while (strline != null)
			{
				x = new StringTokenizer(strline, "@@");

				// An '@' inside the message text yields extra tokens, so the four fields read here
				// shift.
				if (x.countTokens() >= 4)
				{
					userMessage md = new userMessage();
					md.name = x.nextToken("@@");
					md.message = x.nextToken("@@");
					md.from = x.nextToken("@@");
					md.timestamp = x.nextToken("@@");

					Messages.add(md);
				}

				strline = messagesfile.readLine();
			}
			messagesfile.close();
		}
		catch (IOException e)
		{
			BotUtil.printLn("Error while reading messages.dat, description: " + e.getMessage());
		}
	}

	/**
	 * When the file is missing, propertiesfile is null and load throws into the second catch,
	 * which leaves the earlier values in place.
	 */
	private void ReadBotProperties()
	{
		FileInputStream propertiesfile = null;

		try
		{
			propertiesfile = new FileInputStream(botname + ".dat");

		}
		catch (FileNotFoundException e)
		{
			BotUtil.printLn("Error while reading " + botname + ".dat, description: " + e.getMessage());
		}

		try
		{
			botproperties.load(propertiesfile);
			propertiesfile.close();
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while reading " + botname + ".dat, description: " + e.getMessage());
		}
	}

	/**
	 * Rewrites every pending message in list order, one CRLF-terminated line each.
	 */
	public void WriteMessages()
	{
		RandomAccessFile messagesfile = null;

		try
		{
			// RandomAccessFile in "rw" mode does not truncate an existing file, so the rewrite
			// depends on this call recreating it first.
			BotUtil.CreateEmptyFile(botname + "messages.dat");
			messagesfile = new RandomAccessFile(botname + "messages.dat", "rw");
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error in WriteMessages() while opening messages.dat for writing, description: " + e.getMessage());
		}

		try
		{
			for (int i = 0; i < Messages.size(); i++)
			{
				userMessage md = (userMessage) Messages.elementAt(i);
				// writeBytes keeps only the low eight bits of each char, so characters above 255
				// are not stored intact.
				messagesfile.writeBytes(md.name + "@@");
				messagesfile.writeBytes(md.message + "@@");
				messagesfile.writeBytes(md.from + "@@");
				messagesfile.writeBytes(md.timestamp + "\r\n");
			}

			messagesfile.close();
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error in WriteMessages() while opening messages.dat for writing, description: " + e.getMessage());
		}
	}

	/**
	 * Lists the users BotAPI reports right now, not the Logins records. It runs on every login,
	 * logout, profile and shutdown.
	 */
	public void WriteLoginsHtml()
	{
		RandomAccessFile loginshtmlfile = null;
		String fileName = botproperties.getProperty("loginshtmlfile");

		String[] allusersnow = GetAllUsers();

		try
		{
			BotUtil.CreateEmptyFile(fileName);
			loginshtmlfile = new RandomAccessFile(fileName, "rw");
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while opening " + fileName + " for writing, description: " + e.getMessage());
		}

		try
		{
			loginshtmlfile.writeBytes("<html><body>Users currently online: <br><br>");
			for (int i = 0; i < allusersnow.length; i++)
			{
				loginshtmlfile.writeBytes(allusersnow[i] + "<br>");
			}
			loginshtmlfile.writeBytes("</html></body>");

			loginshtmlfile.close();
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while opening " + fileName + " for writing, description: " + e.getMessage());
		}
	}

	public void WriteLogins()
	{
		RandomAccessFile loginsfile = null;

		try
		{
			BotUtil.CreateEmptyFile(botname + "logins.dat");
			loginsfile = new RandomAccessFile(botname + "logins.dat", "rw");
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while opening logins.dat for writing, description: " + e.getMessage());
		}

		try
		{
			for (int i = 0; i < Logins.size(); i++)
			{
				userData md = (userData) Logins.elementAt(i);
				loginsfile.writeBytes(md.name + "@@");
				loginsfile.writeBytes(md.from + "@@");
				loginsfile.writeBytes(md.to + "@@\r\n");
			}

			loginsfile.close();
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while opening logins.dat for writing, description: " + e.getMessage());
		}
	}

	/**
	 * One timer tick: detect logins and logouts, deliver at most one stored message, fire Idle
	 * actions, then possibly reload the configuration.
	 */
	public void Idle()
	{
		try //Exception handling required in timer threads
		{
			ProcessNewUsers(true);
			CheckForMessages();
			CheckIdleMessages(iter, interval);

			//check if we have to read the properties from file
			if (Integer.parseInt(botproperties.getProperty("readconfrealtime", "0")) != 0)
			{
				//it's enabled, check if we have to read the property from file now
				int readconffreq = Integer.parseInt(botproperties.getProperty("readconffreq", "10"));
				// Converts seconds to ticks. With readconffreq 10 and interval 100, that is
				// 10*1000/100 = 100, so a reload happens every 100th tick, about every 10 seconds.
				// Since iter starts at 0, the first tick always reloads.
				if (iter % (readconffreq * 1000 / interval) == 0)
				{
					ReadBotProperties();
					ReadActions();
					ReadBotCommands();
				}
			}

			// Any exception above skips this increment, so the same tick number is retried on the
			// next run.
			iter++;

		}
		catch (Exception ee)
		{
			BotUtil.printLn(ee.getMessage());
		}
	}

	//process 'Idle' actions
	private void CheckIdleMessages(long iter, int interval)
	{
		for (int i = 0; i < Actions.size(); i++)
		{
			StringTokenizer x = new StringTokenizer((String) Actions.elementAt(i), ",");
			if (x.hasMoreTokens())
			{
				if (x.nextToken().compareToIgnoreCase("Idle") == 0)
				{
					// Needs the seconds, the action and a value after the "Idle" token.
					if (x.countTokens() >= 3)
					{
						//check interval
						int checkinterval = Integer.parseInt(x.nextToken());
						// For "Idle,60,Message,hello", 60*1000/100 = 600, so the action fires
						// every 600th tick. A period shorter than one tick gives a divisor of 0,
						// and the resulting ArithmeticException is caught in Idle.
						if (iter % (checkinterval * 1000 / interval) == 0)
						{
							// nextToken("") has an empty delimiter set, so it returns the rest of
							// the line with its leading comma, for example ",hello". Action strips
							// that comma.
							Action(x.nextToken(), x.nextToken(""), "");
						}
					}
				}
			}
		}
	}

	private void Action(String action, String value, String usr)
	{
		if (usr != "")
		{
			// Callers pass an empty user for Idle actions, so no substitution happens then.
			value = BotUtil.ReplaceStrings(value, "#username#", usr);
		}

		// Removes the comma left at the front by nextToken("").
		if (value.charAt(0) == ',')
		{
			value = value.substring(1, value.length());
		}

		BotUtil.printLn("Processing action: " + action + ", " + value);

		if (action.compareToIgnoreCase("Message") == 0)
		{
			// Origin 1 bypasses password protection. Text that starts with a command word runs
			// that command and posts the result. Any other text is posted to the room as it
			// stands.
			ParseCommand(value, "", 1);
		}
		else if (action.compareToIgnoreCase("Kick") == 0)
		{
			BotUtil.printLn("trying to kick user " + value);
			botAPI.kickUser(value, false, false, "You have been kicked out");
		}
	}

	//Retrieves all the users currently in all the active rooms on the site.
	private String[] GetAllUsers()
	{
		String[] roomNames = botAPI.getRoomNames();
		int alluserscount = 0;
		for (int i = 0; i < roomNames.length; i++)
		{
			String[] roomUsers = botAPI.getUsersForRoom(roomNames[i]);
			alluserscount += roomUsers.length;
		}
		String[] allUsersnow = new String[alluserscount];

		int userpos = 0;
		for (int i = 0; i < roomNames.length; i++)
		{
			String[] roomUsers = botAPI.getUsersForRoom(roomNames[i]);

			for (int j = 0; j < roomUsers.length; j++)
			{
				if (userpos < alluserscount)
				{
					allUsersnow[userpos] = roomUsers[j];
				}
				userpos++;
			}

		}
		return allUsersnow;
	}

	//Compares the current list of all users to the previous list of
//all users.
//Each user who is present in the new but not old list is assumed
//to have just entered.  Each user who is in the old but not new
//list is assumed to have just logged out
	public void ProcessNewUsers(boolean sync)
	{
		if (sync)
		{
			//get all the users for all the channels
			String[] allUsersnow = GetAllUsers();

			//process login events
			for (int i = 0; i < allUsersnow.length; i++)
			{
				int Found = 0;
				for (int j = 0; j < allUsers.length; j++)
				{
					if (allUsers[j].equals(allUsersnow[i]))
					{
						Found = 1;
					}
				}

				if (Found == 0)
				{
					//new user, login
					LoginUser(allUsersnow[i]);
				}
			}
			//process logout events
			for (int i = 0; i < allUsers.length; i++)
			{
				int Found = 0;
				for (int j = 0; j < allUsersnow.length; j++)
				{
					if (allUsers[i].equals(allUsersnow[j]))
					{
						Found = 1;
					}
				}

				if (Found == 0)
				{
					//user has gone, logout
					LogoutUser(allUsers[i]);
				}
			}

			// The snapshot is replaced only after both passes, so the next tick compares against
			// this list.
			allUsers = allUsersnow;
		}
	}

	//event that is thrown when a user has joined the chat
	//send hello message, log in
	private void LoginUser(String usr)
	{
		// Sounds the system beep through AWT on every detected login.
		Toolkit.getDefaultToolkit().beep();

		String v = botproperties.getProperty("loginmessage", "");
		String msg = BotUtil.ReplaceStrings(v, "#username#", usr);
		// The bot's own appearance triggers no greeting, but its login is still recorded below.
		if (usr.compareToIgnoreCase(botname) != 0) //if not the bot itself
		{
			// Greets only when the first room found for the user is the bot's current room. The
			// text goes through ParseCommand as origin 1, so the default "hi jack" is not a
			// command and is posted as it stands.
			if (GetRoomForUser(usr).compareToIgnoreCase(botAPI.getCurrentRoom()) == 0)
			{
				ParseCommand(msg, botname, 1);
			}
		}

		// The reply arrives later in receiveProfile, which replaces this record once more.
		botAPI.requestProfile(usr);

		BotUtil.printLn(usr + " has entered");

		userData ld = null;
		for (int i = 0; i < Logins.size(); i++)
		{
			if (((userData) Logins.elementAt(i)).name.compareToIgnoreCase(usr) == 0)
			{
				Logins.remove(i);
				i--;
			}
		}

		ld = new userData();
		ld.from = BotUtil.GetCurrentTime();
		ld.name = usr;

		Logins.add(ld);

		WriteLogins();
		WriteLoginsHtml();
	}

	//event that is thrown when a user has left
	public void LogoutUser(String usr)
	{
		BotUtil.printLn(usr + "has left");
		WriteLoginsHtml();
	}

	//save the bot's properties in the properties dat
	public void SaveBotProperties()
	{
		FileOutputStream propertiesfile = null;

		try
		{
			propertiesfile = new FileOutputStream(botname + ".dat");

		}
		catch (FileNotFoundException e)
		{
			BotUtil.printLn("Error while writing " + botname + ".dat, description: " + e.getMessage());
		}

		try
		{
			botproperties.store(propertiesfile, "Properties for " + botname);
			propertiesfile.close();
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error while writing " + botname + ".dat, description: " + e.getMessage());
		}
	}

	/**
	 * Users present in two rooms appear twice in GetAllUsers and get the message twice. The first
	 * exception stops the remaining sends.
	 */
	public void SendPrivMsgToAllUsers(String msg)
	{
		try
		{
			BotUtil.printLn("Starting SendPrivMsgToAllUsers");
			String[] allusersnow = GetAllUsers();

			for (int i = 0; i < allusersnow.length; i++)
			{
				SendPrivMsg(allusersnow[i], msg);
			}
		}
		catch (Exception e)
		{
			BotUtil.printLn("Error in SendPrivMsgToAllUsers() , description: " + e.getMessage());
		}
	}

	//send a private message to a user
	//the /endl is replaced by a line break
	public void SendPrivMsg(String usr, String msg)
	{
		// Prints the current call stack to standard error on every call. Nothing is thrown.
		new Exception().printStackTrace();

		// "/endl" markers, used in help texts, become CRLF line breaks.
		msg = BotUtil.ReplaceStrings(msg, "/endl", "\r\n");

		BotUtil.printLn("Sending message to " + usr + ", " + msg);

		if (msg != "")
		{
			botAPI.sendPrivateMessage(usr, msg);
		}
	}

	// this method is not used internally
	public void SendMsgToAllRooms(String msg)
	{
		try
		{
			String[] roomNames = botAPI.getRoomNames();
			String curroom = botAPI.getCurrentRoom();

			for (int i = 0; i < roomNames.length; i++)
			{
				String roomname = roomNames[i];
				botAPI.enterRoom(roomNames[i], null);
				int users = botAPI.getUserCountForRoom(roomname);
				users = botAPI.getUserCountForRoom(roomname);
				// wait briefly
				Thread.sleep(200);
				users = botAPI.getUserCountForRoom(roomname);
				SendMsg(msg);
			}
			botAPI.enterRoom(curroom, null);
		}
		catch (Exception e)
		{
		}
	}

	//send a general message....
	public void SendMsg(String msg)
	{
		if (msg != "")
		{
			botAPI.sendMessage(msg);
		}
	}

	//checks whether a stored message can be delivered to a user
	//who is currently online
	private void CheckForMessages()
	{
		String[] allusersnow = GetAllUsers();

		for (int i = 0; i < Messages.size(); i++)
		{
			userMessage md = (userMessage) Messages.elementAt(i);
			for (int j = 0; j < allusersnow.length; j++)
			{
				if (md.name.compareToIgnoreCase(allusersnow[j]) == 0)
				{
					//we can send the message now!
					String msg = md.from + " has left a message for you: " + md.message;
					SendPrivMsg(allusersnow[j], msg);
					Messages.remove(i);
					i--;
					WriteMessages();
					return;
				}
			}
		}
	}

	//also parse a message here because we have all the info
	public void ParseDelayedMessage(String usr, String msg)
	{
		userMessage ld = null;

		StringTokenizer nst = new StringTokenizer(msg);
		// Needs the command word, a recipient and at least one word of text. Anything shorter is
		// ignored without a reply.
		if (nst.countTokens() >= 3)
		{
			ld = new userMessage();
			nst.nextToken(); //toss
			ld.name = nst.nextToken();
			ld.message = nst.nextToken("");
			ld.from = usr;
			ld.timestamp = BotUtil.GetCurrentTime();

			Messages.add(ld);
			BotUtil.printLn("message added");
			SendPrivMsg(ld.from, "Your message is stored and will be sent to " +
				ld.name + " when this user will be online");

			WriteMessages();
		}
	}

	/**
	 * For "info jack", reports the from time of the first record named jack. Input with a single
	 * token returns "", so nothing is sent.
	 */
	public String ParseUserInfo(String usr, String msg)
	{
		StringTokenizer nst = new StringTokenizer(msg);
		if (nst.countTokens() >= 2)
		{
			nst.nextToken(); //toss
			String username = nst.nextToken();

			for (int i = 0; i < Logins.size(); i++)
			{
				userData md = (userData) Logins.elementAt(i);
				if (md.name.compareToIgnoreCase(username) == 0)
				{
					String retmsg = "Info for " + username + " \r\n";
					retmsg += "Last login: " + md.from + " \r\n";
					return retmsg;
				}
			}
			return "Sorry can't find user " + username;
		}
		return "";
	}

	/**
	 * Only the message is upper-cased here; the search text keeps the case it has in the file.
	 * Every matching Contains line fires, in file order.
	 */
	private void CheckContainAction(String usr, String msg)
	{
		msg = msg.toUpperCase();

		for (int i = 0; i < Actions.size(); i++)
		{
			StringTokenizer x = new StringTokenizer((String) Actions.elementAt(i), ",");
			if (x.hasMoreTokens())
			{
				if (x.nextToken().compareToIgnoreCase("Contains") == 0)
				{
					if (x.countTokens() >= 3)
					{
						String searchtext = x.nextToken();

						//check for username?
						if (usr != "")
						{
							// Lets a pattern such as "hello #botname#" refer to the speaker or the
							// bot.
							searchtext = BotUtil.ReplaceStrings(searchtext, "#username#", usr);
						}

						searchtext = BotUtil.ReplaceStrings(searchtext, "#botname#", botname);
						if (BotUtil.StringContains(msg, searchtext))
						{
							Action(x.nextToken(), x.nextToken(""), usr);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first room whose users include this name, compared case-insensitively. Returns
	 * "" when the user is in no room.
	 */
	private String GetRoomForUser(String usr)
	{
		String[] roomNames = botAPI.getRoomNames();
		for (int i = 0; i < roomNames.length; i++)
		{
			String[] roomUsers = botAPI.getUsersForRoom(roomNames[i]);
			if (roomUsers.length > 0)
			{

				for (int j = 0; j < roomUsers.length; j++)
				{
					if (roomUsers[j].compareToIgnoreCase(usr) == 0)
					{
						return roomNames[i];
					}
				}
			}
		}

		return "";
	}

	/**
	 * Builds one line per non-empty room: the room name, then its users separated by commas.
	 */
	private String ListUsers(String usr)
	{
		String retmsg = "";
		String[] roomNames = botAPI.getRoomNames();
		for (int i = 0; i < roomNames.length; i++)
		{
			String[] roomUsers = botAPI.getUsersForRoom(roomNames[i]);
			if (roomUsers.length > 0)
			{
				retmsg += "Users for room: " + roomNames[i] + " : " + roomUsers[0];
				for (int j = 1; j < roomUsers.length; j++)
				{
					retmsg += ", " + roomUsers[j];
				}
				retmsg += "\r\n";
			}
		}
		return retmsg;
	}

	/**
	 * Starts a second bot on the same host and site through the shared static Timer. A failed
	 * connect calls System.exit, which also ends this bot.
	 */
	public void newBotInstance(String botname2, String botpwd2)
	{
		String args[] =
		{
			botname2, botpwd2, address, site
		};

		DigiBot myBot2 = new DigiBot(args);
	}

	/**
	 * botcmd.function reads "OpenUrl <url>@@<start>@@<end>". nextToken(" ") drops "OpenUrl", and
	 * nextToken(",") returns the rest with a leading space, which trim removes later.
	 */
	public String OpenUrl(String usr, String msg, botcommand botcmd)
	{
		String startbetween = "";
		String endbetween = "";

		//Grab commandString
		StringTokenizer nst2 = new StringTokenizer(botcmd.function);
		nst2.nextToken(" ");

		String commandurl = nst2.nextToken(",");

		nst2 = new StringTokenizer(commandurl, "@@");

		if (nst2.hasMoreTokens())
		{
			commandurl = nst2.nextToken("@@");
		}
		if (nst2.hasMoreTokens())
		{
			startbetween = nst2.nextToken("@@");
		}
		if (nst2.hasMoreTokens())
		{
			endbetween = nst2.nextToken("@@");
		}

		int orderofarg = 1;
		StringTokenizer nst = new StringTokenizer(msg);

		// The first word of msg is the command itself. Each later word fills #ARG1#, #ARG2# and so
		// on in order.
		nst.nextToken(" ");

		//replace all instances of #ARGn# with the arguments
		while (nst.hasMoreTokens())
		{
			commandurl = BotUtil.ReplaceStrings(commandurl,
				"#ARG" + Integer.toString(orderofarg) + "#", nst.nextToken(" "));
			orderofarg++;
		}

		// Placeholders left without an argument, #ARG0# to #ARG99#, become empty strings. For
		// "tell hi there", #ARG1# is "hi", #ARG2# is "there", and #ARG3# to #ARG10# become "".
		for (int j = 0; j < 100; j++)
		{
			commandurl = BotUtil.ReplaceStrings(commandurl,
				"#ARG" + Integer.toString(j) + "#", "");
		}

		commandurl = BotUtil.ReplaceStrings(commandurl, "#username#", usr);

		//Remove any trailing spaces
		commandurl = commandurl.trim();
		// Spaces inside the URL are encoded as %20 after trimming its ends.
		commandurl = BotUtil.ReplaceStrings(commandurl, " ", "%20");

		BotUtil.printLn("Opening " + commandurl);
		String opened = BotUtil.OpenUrl(commandurl);
		// The page is cut between the start and end markers only when both are given. Otherwise
		// the whole response is returned.
		if (startbetween != "" && endbetween != "")
		{
			opened = BotUtil.GetStringsBetween(opened, startbetween, endbetween, "", "\r\n", false, true);
		}
		return opened;
	}

	private boolean HasPassword(String usr)
	{
		// This is a reference comparison. It holds when the caller passes the botname field
		// itself, as LoginUser does.
		if (usr == botname)
		{
			return true;
		}
		userData ld = null;
		for (int i = 0; i < Logins.size(); i++)
		{
			ld = (userData) Logins.elementAt(i);
			if (ld.name.compareToIgnoreCase(usr) == 0)
			{
				if (ld.haspwd)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A password attempt is compared exactly, with case. A wrong password returns without any
	 * reply.
	 */
	private void TryPassword(String usr, String password)
	{
		String botpassword = botproperties.getProperty("password", "");
		BotUtil.printLn("Password attempt by " + usr);
		String time = BotUtil.GetCurrentTime();

		if (botpassword.compareTo(password) != 0)
		{
			return;
		}

		//user supplied the correct password!
		//log it!
		BotUtil.printLn("User " + usr + " has entered the correct password");

		userData ld = null;
		for (int i = 0; i < Logins.size(); i++)
		{
			if (((userData) Logins.elementAt(i)).name.compareToIgnoreCase(usr) == 0)
			{
				// Keeps the login time of the last matching record, or the current time when the
				// user has none. The to field is not carried over.
				time = ((userData) Logins.elementAt(i)).from;
				Logins.remove(i);
				i--;
			}
		}

		ld = new userData();
		ld.from = time;
		ld.name = usr;
		ld.haspwd = true;

		Logins.add(ld);
		SendPrivMsg(usr, "You entered the correct password!");
	}

	private String GetHelp(String usr)
	{
		return botproperties.getProperty("privhelp", "");
	}

	/**
	 * Writes default properties and commands only when CheckFile reports that those files are
	 * absent.
	 */
	public void TryCreateStandardFiles()
	{
		BotUtil.CheckFile(botname + "messages.dat");
		BotUtil.CheckFile(botname + "logins.dat");
		BotUtil.CheckFile(botname + "Actions.dat");
		if (!BotUtil.CheckFile(botname + ".dat"))
		{
			RandomAccessFile propertiesfile = null;
			try
			{
				BotUtil.CreateEmptyFile(botname + ".dat");
				propertiesfile = new RandomAccessFile(botname + ".dat", "rw");
			}
			catch (Exception e)
			{
			}

			try
			{
				propertiesfile.writeBytes("#Properties for DigiBot\r\n");
				propertiesfile.writeBytes("room=\r\n");
				propertiesfile.writeBytes("loginshtmlfile=logins.html\r\n");
				// The Java escapes put \: and \r\n into the file, which Properties.load turns into
				// ':' and a CR LF break.
				propertiesfile.writeBytes("privhelp=Hi, I am digibot, please use one of the following commands\\: info, message, listusers,nieuws, koers, weer, mop, tell, quote\\r\\n\\r\\n Or send help <command> to see how the command is used. \\r\\n\\r\\nExample: \\r\\n help message\r\n");
				propertiesfile.writeBytes("icon=\r\n");
				propertiesfile.writeBytes("password=\r\n");
				propertiesfile.writeBytes("helproom=You can send me a private message to see all the available commands or send one of the following commands to the room: \\r\\n /tell <message> (If you like to talk to me)\r\n");
				propertiesfile.writeBytes("loginmessage=hi #username#\r\n");
				propertiesfile.writeBytes("readconfrealtime=0\r\n");
				propertiesfile.writeBytes("readconffreq=1");

				propertiesfile.close();
				ReadBotProperties();
			}
			catch (Exception e)
			{
			}
		}

		if (!BotUtil.CheckFile(botname + "commands.dat"))
		{
			RandomAccessFile commandsfile = null;
			try
			{
				BotUtil.CreateEmptyFile(botname + "commands.dat");
				commandsfile = new RandomAccessFile(botname + "commands.dat", "rw");
			}
			catch (Exception e)
			{
			}

			try
			{
				// Same field layout that ReadBotCommands parses. "/endl" in help texts becomes
				// line breaks when SendPrivMsg sends them.
				commandsfile.writeBytes("userinfo,1,0,info,info <username>,Use this function to see when a person was last online /endl " +
					"/endl " +
					"example: " +
					"/endl info jack\r\n");

				commandsfile.writeBytes("message,2,0,message,message <username> <message>,Use message to send a message to a user, if the user is offline the message will be sent when he/she logs in on the chat. " +
					"/endl" +
					"/endl " +
					"example: " +
					"/endl message jack hi jack I missed you\r\n");

				commandsfile.writeBytes("listusers,1,0,listusers,listusers,listusers shows which users are currently on the chat, and in which room they reside\r\n");

				commandsfile.writeBytes("helpcommand,1,0,help,help <command>,Lists the available commands\r\n");

				// The URL and its markers must contain no commas, because a comma would end the
				// function field.
				commandsfile.writeBytes("OpenUrl http://teletekst.nos.nl/cgi-bin/tt/nos/page/t/m/101@@" +
					"<br> <br> " +
					"@@" +
					"<A HREF=\"/cgi-bin/tt/nos/page/t/m/" +
					",1,0,nieuws,nieuws,a" +
					"\r\n");

				commandsfile.writeBytes("OpenUrl http://www.keyword.nl/charts/#ARG1#.htm" +
					"@@" +
					"<TD ALIGN=\"LEFT\" WIDTH=60 BGCOLOR=\"#8080F0\"><FONT COLOR=\"FFFCEB\"><B><FONT SIZE=3>" +
					"@@" +
					"</FONT></B></TD>" +
					",1,0,koers,koers <symbool>" +
					",a\r\n");

				commandsfile.writeBytes("OpenUrl http://nu.nl/weer" +
					"@@" +
					"<BASE HREF=\"http://nu.nl/\">" +
					"@@" +
					"<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=10>" +
					",1,0,weer,weer,a\r\n");

				commandsfile.writeBytes("OpenUrl http://www.startdedagmeteenlach.nl/mop.php3" +
					"@@" +
					"</table>" +
					"@@" +
					"<table" +
					",1,0,mop,mop,a\r\n");

				commandsfile.writeBytes("OpenUrl http://www.blivion.com/chat/alison?chatmsg=#ARG1# #ARG2# #ARG3# #ARG4# #ARG5# #ARG6# #ARG7# #ARG8# #ARG9# #ARG10# &submit=Reply&virtual=#username#&format=template" +
					"@@" +
					"<i>Alison:</i>" +
					"@@" +
					"</font>" +
					",1,0,tell,tell <sentence> ," +
					"a\r\n");

				commandsfile.writeBytes("OpenUrl http://www.ask.com/Promos/MysticEightBall/index.asp?ask=." +
					"@@" +
					"<font color=\"000000\">" +
					"@@" +
					"</font>" +
					",1,0,quote,quote" +
					",a\r\n");

				//bot commands
				commandsfile.writeBytes("msgroom,1,1,r,r <message>,a\r\n");
				// Third field 1: these commands need the password unless the bot runs them itself.
				commandsfile.writeBytes("msgall,1,1,a,a <message>,a\r\n");
				commandsfile.writeBytes("kickuser,1,1,k,k <user> <message>,a\r\n");
				commandsfile.writeBytes("enterroom,1,1,room,room <room>,a\r\n");
				commandsfile.writeBytes("botlogin,1,1,b,b <botname> <botpassword>,a\r\n");

				commandsfile.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Uses the first command whose word matches, while ParseCommand uses the last. The text is
	 * sent privately and also returned.
	 */
	public String SendHelp(String helparg, String usr)
	{
		for (int c = 0; c < BotCommands.size(); c++)
		{
			botcommand botcmd = (botcommand) BotCommands.elementAt(c);
			if (botcmd.cmd.compareToIgnoreCase(helparg) == 0)
			{
				SendPrivMsg(usr, botcmd.helplarge);
				return botcmd.helplarge;
			}
		}
		SendPrivMsg(usr, "Sorry, there is no such command");
		return "Sorry, there is no such command";
	}

	/**
	 * Origin 0 is a private message, and the reply is sent privately. Origin 1 is bot-generated:
	 * every command is available and the result, or the original text, is posted to the room.
	 * Origin 2 is a room slash command, and the result is returned to the caller. Origin 3 is a
	 * nested call from msgroom or msgall, which returns the result or the original text.
	 */
	public String ParseCommand(String Commandstr, String usr, int origin)
	{
		try
		{
			String retstring = "";

			 //Grab commandString
			 StringTokenizer nst = new StringTokenizer(Commandstr);
			 // An empty string throws NoSuchElementException here. The catch below handles it and
			 // the text comes back unchanged.
			 String command = nst.nextToken();
			 botcommand botcmd = null;

			//the last matching command is used
			for (int c = 0; c < BotCommands.size(); c++)
			{
				boolean av = true;
				botcommand cur = (botcommand) BotCommands.elementAt(c);
				boolean haspwd = this.HasPassword(usr);

				if (cur.pwdprot == true && haspwd == false)
				{
					av = false;
				}

				// Handled inside the loop, so "password <secret>" works only while at least one
				// command is loaded.
				if (command.compareToIgnoreCase("password") == 0 && nst.countTokens() >= 1)
				{
					this.TryPassword(usr, nst.nextToken(" "));
					return "";
				}

				if (origin == 1) // always available
				{
					av = true;
				}

				if (command.compareToIgnoreCase(cur.cmd) == 0 && av == true)
				{
					BotUtil.printLn("command: " + cur.function);
					botcmd = cur;
				}
			}

			if (botcmd != null)
			{

				//is this a URL command?
				if (botcmd.function.length() >= 7 && botcmd.function.substring(0, 7).compareToIgnoreCase("openurl") == 0)
				{
					String url = OpenUrl(usr, Commandstr, botcmd);
					retstring = Commandstr + ":\r\n" + url;
				}
				//is this a message command?
				else if (botcmd.function.compareToIgnoreCase("message") == 0)
				{
					// Stored messages can only be left privately. From a room the reply stays
					// empty and nothing is posted.
					if (origin == 0)
					{
						ParseDelayedMessage(usr, Commandstr);
					}
				}
				else if (botcmd.function.compareToIgnoreCase("userinfo") == 0)
				{
					retstring = ParseUserInfo(usr, Commandstr);
				}
				else if (botcmd.function.compareToIgnoreCase("listusers") == 0)
				{
					 retstring = ListUsers(usr);
				 }

				 ///Bot command
				 ///sends a message to the current room
				 if (botcmd.function.compareToIgnoreCase("msgroom") == 0)
				 {
					 ///some extr argument must be available otherwise will get endless loop
					 if (nst.hasMoreTokens() && origin <= 1)
					 {
						 // The nested origin 3 fails every origin <= 1 and origin == 0 check, so
						 // the recursion stops one level down. "r info jack" posts the info text
						 // to the room.
						 SendMsg(ParseCommand(nst.nextToken(""), usr, 3));
						 return "";
					 }
				 }
				 ///kicks a user out of the chat
				 else if (botcmd.function.compareToIgnoreCase("kickuser") == 0)
				 {
					 if (nst.hasMoreTokens() && origin <= 1)
					 {
						 // Only the next word is used as the user name; any further words are
						 // ignored.
						 String kickeduser = nst.nextToken(" ");
						 BotUtil.printLn("trying to kick user " + kickeduser);
						 botAPI.kickUser(kickeduser, false, false, "You have been kicked out by " + botname);
					 }
				 }
				 ///makes the bot enter another room
				 else if (botcmd.function.compareToIgnoreCase("enterroom") == 0)
				 {
					 // Allowed only from private messages.
					 if (nst.countTokens() >= 1 && origin == 0)
					 {
						 String newroom = nst.nextToken(" ");
						 botAPI.enterRoom(newroom, "");
					 }
				 }
				 /// Sends a private message to the user
				 /// a description of command and sample can be found
				 else if (botcmd.function.compareToIgnoreCase("helpcommand") == 0)
				 {
					 // A bare "help" with no argument falls through with an empty reply, so
					 // nothing is sent.
					 if (nst.hasMoreTokens() && origin == 0)
					 {
						 SendHelp(nst.nextToken(" "), usr);
						 return "";
					 }
				 }
				 ///sends a message to all users in chat
				 else if (botcmd.function.compareToIgnoreCase("msgall") == 0)
				 {
					 ///some extr argument must be available otherwise will get endless loop
					 if (nst.hasMoreTokens() && origin <= 1)
					 {
						 // Private callers get a confirmation. Bot-originated calls return right
						 // after sending.
						 SendPrivMsgToAllUsers(ParseCommand(nst.nextToken(""), usr, 3));
						 if (origin == 0)
						 {
							 retstring = "The message has been sent!!!!";
						 }
						 else
						 {
							 return "";
						 }
					 }
				 }
				 ///bot login function
				 else if (botcmd.function.compareToIgnoreCase("botlogin") == 0)
				 {
					 // Accepted from any origin once a name and a password follow the command.
					 if (nst.countTokens() >= 2)
					 {
						 newBotInstance(nst.nextToken(" "), nst.nextToken(" "));
						 return "";
					 }
				 }

				 ///bot end commands

				if (origin == 0)
				{
					if (retstring != "")
					{
						this.SendPrivMsg(usr, retstring);
					}
					return "";
				}
				else if (origin == 1)
				{
					if (retstring != "")
					{
						this.SendMsg(retstring);
					}
					else
					{
						// A bot-originated command without a result echoes its own text, which is
						// how Message actions post their text.
						this.SendMsg(Commandstr);
					}
					return "";
				}
				//else the command it received in a message the it will not be send to chat to avoid
				//flooding the chat with commands in the message
				else if (origin == 2)
				{
					return retstring;
				}
				else if (origin == 3)
				{
					if (retstring == "")
					{
						retstring = Commandstr;
					}
					return retstring;
				}
			}
			else
			{
				// An unrecognised word sends the privhelp text to a private sender and posts
				// bot-originated text to the room. For room commands the returned text is posted
				// by receiveMessage.
				if (origin == 0)
				{
					SendPrivMsg(usr, GetHelp(usr));
				}
				else if (origin == 1)
				{
					this.SendMsg(Commandstr);
				}

				return Commandstr;
			}
		}
		catch (Exception e)
		{
			BotUtil.printLn(e.getMessage());
		}

		// Reached only after an exception, which returns the input unchanged.
		return Commandstr;
	}

	private String HELP_MSG = "Hi, I am DigiBot, please use one of the following commands: ";

	/**
	 * Scheduled once, in loginComplete, on the shared Timer.
	 */
	private CheckUsers checkUsers;
	/**
	 * Ticks since the start. Every period given in seconds is turned into a tick count by dividing
	 * by interval.
	 */
	private long iter;
	/**
	 * Milliseconds between Idle runs. Every "seconds * 1000 / interval" conversion depends on this
	 * value.
	 */
	private int interval = 100;
	private String botname;
	/**
	 * The user list from the previous tick. It starts empty, so the first tick reports everyone as
	 * new.
	 */
	private String[] allUsers = new String[0];

	private String address;
	private String site;

	/**
	 * Shared by all DigiBot instances in the process.
	 */
	static Timer timer;

	/**
	 * The object that will be providing information about and accept commands from the chat.
	 **/
	public BotAPI botAPI;

	/**
	 * Raw lines from the actions file, read again on each realtime reload.
	 */
	private Vector Actions = new Vector();

	/**
	 * userData records. LoginUser, receiveProfile and TryPassword remove same-named records before
	 * adding theirs.
	 */
	private Vector Logins = new Vector();

	/**
	 * botcommand entries in file order. ParseCommand's last-match rule depends on that order.
	 */
	private Vector BotCommands = new Vector();

	/**
	 * userMessage entries waiting for their recipient, saved by WriteMessages after each change.
	 */
	private Vector Messages = new Vector();

	/**
	 * Loaded from the bot's own properties file and written back by SaveBotProperties.
	 */
	private Properties botproperties = new Properties();
}
