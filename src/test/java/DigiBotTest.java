/*
 * Drives the bot end to end: startServer runs a ChatServer on a free port in a daemon thread, each
 * Person is a socket client that reads the lines the server forwards, and the bot runs in this JVM
 * or, where a test waits for it to exit, in a child JVM. Tests check what a Person receives and
 * the bot's files in the working directory, named by the bot plus a suffix. files() clears a bot's
 * files first, and every wait ends after WAIT, so a missing answer fails the test instead of
 * hanging it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

//Each test starts the stand-in chat server and a bot of its own name, and takes part as a person.
class DigiBotTest
{
	/**
	 * Milliseconds; the socket read timeout, the deadline of the polling loops and the limit on a
	 * child bot's exit.
	 */
	static final int WAIT = 10000;
	static final String PRIVHELP = "Hi, I am digibot";
	//a bot's settings with a password, as its owner sets one
	static final String SETTINGS = "loginmessage=hi #username#\r\nloginshtmlfile=logins.html\r\nprivhelp=" + PRIVHELP + "\r\npassword=letmein\r\n";

	//a person logged in to the stand-in server, speaking its protocol
	static class Person
	{
		final int port;
		final BufferedReader in;
		final PrintWriter out;

		/**
		 * Logs in to site 1, the site startServer's ChatServer serves, and returns only after OK,
		 * which the server sends once the name is listed; expect skips the JOIN lines sent before
		 * it.
		 */
		Person(int port, String name) throws IOException
		{
			this.port = port;
			Socket socket = new Socket("localhost", port);
			// A line that never comes makes readLine throw after WAIT, which fails the test
			// instead of blocking it for ever.
			socket.setSoTimeout(WAIT);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(), true);
			say("LOGIN " + name + " x 1");
			expect("OK");
		}

		void say(String line)
		{
			out.println(line);
		}

		String next() throws IOException
		{
			String line = in.readLine();
			assertNotNull(line, "the connection ended");
			return line;
		}

		//reads on until a line contains the text
		String expect(String text) throws IOException
		{
			// Lines before the match are used up, so a later expect or next cannot see them; tests
			// must expect things in the order they arrive.
			String line = next();
			while (!line.contains(text))
			{
				line = next();
			}
			return line;
		}
	}

	static int startServer() throws IOException
	{
		// Port 0 lets the system pick a free port; the socket is bound in the constructor, so its
		// port can be read and connected to before the thread accepts.
		ChatServer server = new ChatServer(0, 1);
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		return server.listener.getLocalPort();
	}

	//removes what an earlier run left of the bot's files, then writes the given ones: suffix, content, ...
	static void files(String bot, String... files) throws IOException
	{
		// The bot reads these at start, so leftovers from an earlier run of the same name would
		// change what it does.
		for (String suffix : new String[] {".dat", "commands.dat", "Actions.dat", "messages.dat", "logins.dat"})
		{
			Files.deleteIfExists(Path.of(bot + suffix));
		}
		for (int i = 0; i < files.length; i += 2)
		{
			Files.writeString(Path.of(bot + files[i]), files[i + 1]);
		}
	}

	//a server, jack in its Lobby, and the bot started as its users start it, once it has greeted and recorded jack
	static Person withBot(String bot, String... files) throws Exception
	{
		files(bot, files);
		Person jack = new Person(startServer(), "jack");
		// main returns while the bot keeps running, so the test can go on talking to it.
		DigiBot.main(new String[] {bot, "pw", "localhost:" + jack.port, "1"});
		jack.expect("MSG Lobby " + bot + " hi jack");
		// Waiting for jack's login record means the bot has recorded him before the test goes on,
		// so later file checks and commands do not race it.
		waitForFile(bot + "logins.dat", "jack@@", true);
		return jack;
	}

	static void waitForFile(String file, String text, boolean present) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;
		while (read(file).contains(text) != present)
		{
			assertTrue(System.currentTimeMillis() < end, file + (present ? " lacks " : " still holds ") + text);
			Thread.sleep(50);
		}
	}

	//a file that the bot is rewriting reads as empty
	static String read(String file) throws IOException
	{
		try
		{
			return Files.readString(Path.of(file));
		}
		catch (NoSuchFileException e)
		{
			return "";
		}
	}

	//says the line again until the answer holds the text, or the wait is over
	static String askUntil(Person person, String line, String answer, String text) throws Exception
	{
		long end = System.currentTimeMillis() + WAIT;
		String reply = "";
		// Repeats the line because the bot takes up a change on its own schedule; at the deadline
		// it returns the last reply so the caller's assertion shows it. Each expect may itself
		// wait up to WAIT.
		while (!reply.contains(text) && System.currentTimeMillis() < end)
		{
			person.say(line);
			reply = person.expect(answer);
			Thread.sleep(100);
		}
		return reply;
	}

	//the bot in a JVM of its own; its output goes to <name>.out
	static Process startChild(String... args) throws IOException
	{
		List<String> command = new ArrayList<String>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "DigiBot"));
		command.addAll(List.of(args));
		// Standard error joins standard output in the file, and each start with the same name
		// overwrites it, so output must be read before the next run.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(args[0] + ".out")).start();
	}

	static String outputAtExit(Process bot, String name) throws Exception
	{
		assertTrue(bot.waitFor(WAIT, TimeUnit.MILLISECONDS), name + " did not exit");
		return read(name + ".out");
	}

	@Test
	void startWritesTheStandardFiles() throws Exception
	{
		withBot("startbot");
		String properties = read("startbot.dat");
		for (String key : new String[] {"room", "loginshtmlfile", "privhelp", "icon", "password", "helproom", "loginmessage", "readconfrealtime", "readconffreq"})
		{
			assertTrue(properties.contains(key + "="), key);
		}
		//no password is known until the owner sets one
		assertTrue(properties.contains("password=\r\n"));
		assertTrue(read("startbotcommands.dat").startsWith("userinfo,1,0,info,"));
		for (String suffix : new String[] {"Actions.dat", "messages.dat", "logins.dat"})
		{
			assertTrue(new File("startbot" + suffix).exists(), suffix);
		}
	}

	@Test
	void wrongArgumentsLoginErrorsAndRefusedLoginsExit() throws Exception
	{
		// One server for all four runs; a socket bound and closed at once leaves a port with
		// nothing listening.
		int port = startServer();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		files("exitbot");
		assertTrue(outputAtExit(startChild("exitbot", "pw", "localhost"), "exitbot").contains("DigiBot paramaters are:"));
		// A site id that is not a number gives the same login error as a port with nothing
		// listening.
		assertTrue(outputAtExit(startChild("exitbot", "pw", "localhost:" + port, "one"), "exitbot").contains("An error has occurred while logging in."));
		assertTrue(outputAtExit(startChild("exitbot", "pw", "localhost:" + closed.getLocalPort(), "1"), "exitbot").contains("An error has occurred while logging in."));
		// The server serves only site 1, so site 2 is refused and the bot prints the server's
		// reason.
		assertTrue(outputAtExit(startChild("exitbot", "pw", "localhost:" + port, "2"), "exitbot").contains("The server rejected the login: no such site: 2"));
	}

	@Test
	void loginEntersTheRoomAndSetsTheIcon() throws Exception
	{
		files("roombot", ".dat", "room=Den\r\nicon=7\r\nloginshtmlfile=logins.html\r\n");
		Person jack = new Person(startServer(), "jack");
		DigiBot.main(new String[] {"roombot", "pw", "localhost:" + jack.port, "1"});
		jack.expect("JOIN Den roombot");
		// The spaces around icon=7 keep it from matching icon=70; askUntil asks again in case the
		// icon is set after the JOIN.
		assertTrue(askUntil(jack, "PROFILE roombot", "PROFILE roombot", " icon=7 ").contains(" icon=7 "));
	}

	@Test
	void roomHelp() throws Exception
	{
		Person jack = withBot("helpbot");
		jack.say("SAY /help");
		jack.expect("MSG Lobby helpbot You can send me a private message");
	}

	@Test
	void roomCommands() throws Exception
	{
		Person jack = withBot("cmdbot");
		jack.say("SAY /info jack");
		jack.expect("MSG Lobby cmdbot Info for jack");
		jack.say("SAY /listusers");
		jack.expect("MSG Lobby cmdbot Users for room: Lobby : jack, cmdbot");
		jack.say("SAY /xyz");
		// next, not expect: the line right after the listusers answer must be the reply, so an
		// unknown slash command comes back as its bare name.
		assertEquals("MSG Lobby cmdbot xyz", jack.next());
	}

	@Test
	void privateCommands() throws Exception
	{
		Person jack = withBot("privbot");
		jack.say("TELL privbot info jack");
		jack.expect("PRIV privbot Info for jack");
		jack.say("TELL privbot info nobody");
		jack.expect("PRIV privbot Sorry can't find user nobody");
		jack.say("TELL privbot listusers");
		jack.expect("PRIV privbot Users for room: Lobby : jack, privbot");
		jack.say("TELL privbot help message");
		jack.expect("PRIV privbot Use message to send a message to a user");
		jack.say("TELL privbot help nothing");
		jack.expect("PRIV privbot Sorry, there is no such command");
		jack.say("TELL privbot hello");
		jack.expect("PRIV privbot " + PRIVHELP);
	}

	@Test
	void messageIsStoredAndDeliveredWhenTheUserComes() throws Exception
	{
		Person jack = withBot("msgbot");
		jack.say("TELL msgbot message jill hello there");
		jack.expect("PRIV msgbot Your message is stored and will be sent to jill");
		// A stored message is one line of @@-separated fields: recipient, text with its leading
		// space, sender, then a time, as in filesAreReadAtStart.
		waitForFile("msgbotmessages.dat", "jill@@ hello there@@jack@@", true);
		new Person(jack.port, "jill").expect("PRIV msgbot jack has left a message for you:  hello there");
		waitForFile("msgbotmessages.dat", "jill@@", false);
	}

	@Test
	void passwordOpensTheProtectedCommands() throws Exception
	{
		Person jack = withBot("pwbot", ".dat", SETTINGS);
		jack.say("TELL pwbot r hi");
		assertTrue(jack.next().startsWith("PRIV pwbot " + PRIVHELP));
		// After a wrong password the next answer still starts with the help text, so nothing was
		// opened.
		jack.say("TELL pwbot password wrong");
		jack.say("TELL pwbot r hi");
		assertTrue(jack.next().startsWith("PRIV pwbot " + PRIVHELP));
		jack.say("TELL pwbot password letmein");
		assertEquals("PRIV pwbot You entered the correct password!", jack.next());
	}

	@Test
	void protectedCommands() throws Exception
	{
		Person jack = withBot("protbot", ".dat", SETTINGS);
		Person jill = new Person(jack.port, "jill");
		//by then the bot has its login records, which the password is kept in
		jill.expect("MSG Lobby protbot hi jill");
		jack.say("TELL protbot password letmein");
		jack.expect("You entered the correct password!");
		jack.say("TELL protbot r hello room");
		// The text keeps the space that followed the command, hence the two spaces.
		jack.expect("MSG Lobby protbot  hello room");
		jack.say("TELL protbot a to all");
		jack.expect("PRIV protbot  to all");
		jill.expect("PRIV protbot  to all");
		jack.say("TELL protbot k jill");
		jill.expect("KICKED You have been kicked out by protbot");
		jack.say("TELL protbot room Den");
		jack.expect("JOIN Den protbot");
		// b starts another bot named protbot2 with password pw; its files are cleared first like
		// any test bot's.
		files("protbot2");
		jack.say("TELL protbot b protbot2 pw");
		jack.expect("JOIN Lobby protbot2");
	}

	@Test
	void loginsAreRecordedAndGreeted() throws Exception
	{
		Person jack = withBot("loginbot");
		Person jill = new Person(jack.port, "jill");
		jack.expect("MSG Lobby loginbot hi jill");
		waitForFile("loginbotlogins.dat", "jill@@", true);
		waitForFile("logins.html", "jill<br>", true);
		//a user who goes to another room and back is not greeted again; each round looks at logins before it hands over messages
		jill.expect("hi jill");
		jill.say("ENTER Den");
		jill.say("ENTER Lobby");
		jill.expect("JOIN Lobby jill");
		jack.say("TELL loginbot message jill back");
		// The message serves as a marker: everything jill receives before it is checked, and no
		// greeting may be among it.
		for (String line = jill.next(); !line.contains("has left a message"); line = jill.next())
		{
			assertTrue(!line.contains("hi jill"), line);
		}
	}

	@Test
	void actionsFromTheFile() throws Exception
	{
		// Lines are kind,condition,action,argument: Idle,1 says tick tock again and again,
		// Contains matches regardless of case with #botname# filled in, a message naming a command
		// runs it, and Kick throws out the speaker.
		Person jack = withBot("actbot", "Actions.dat", "Idle,1,Message,tick tock\r\n"
			+ "Contains,hello #botname#,Message,welcome #username#\r\n"
			+ "Contains,who,Message,listusers\r\n"
			+ "Contains,spam,Kick,#username#\r\n");
		jack.expect("MSG Lobby actbot tick tock");
		jack.expect("MSG Lobby actbot tick tock");
		jack.say("SAY Hello ACTBOT");
		jack.expect("MSG Lobby actbot welcome jack");
		jack.say("SAY who is here");
		jack.expect("MSG Lobby actbot Users for room: Lobby");
		Person jill = new Person(jack.port, "jill");
		jill.say("SAY buy spam");
		jill.expect("KICKED You have been kicked out");
	}

	@Test
	void urlCommand() throws Exception
	{
		HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/weather", exchange ->
		{
			byte[] page = ("<html><p>Weather for " + exchange.getRequestURI().getQuery() + "</p><b>x</b><p>sunny <i>and</i> warm</p></html>").getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		web.start();
		// The URL gets #ARG1# and #username# filled in; the two markers after it cut the
		// paragraphs out of the page.
		Person jack = withBot("urlbot", "commands.dat", "OpenUrl http://localhost:" + web.getAddress().getPort()
			+ "/weather?city=#ARG1#&by=#username#@@<p>@@</p>,1,0,weer,weer <city>,The weather\r\n");
		jack.say("SAY /weer Delft");
		// For "/weer Delft" the query is city=Delft&by=jack, the <b>x</b> outside any paragraph is
		// dropped, tags inside one are stripped, and the lines are joined with real line breaks,
		// which travel as \r and \n.
		jack.expect("MSG Lobby urlbot weer Delft:\\r\\nWeather for city=Delft&by=jack\\r\\nsunny and warm\\r\\n");
		web.stop(0);
	}

	@Test
	void settingsAreReadAgainWhileRunning() throws Exception
	{
		String settings = SETTINGS + "readconfrealtime=1\r\nreadconffreq=1\r\n";
		Person jack = withBot("livebot", ".dat", settings + "helproom=old help\r\n");
		jack.say("SAY /help");
		jack.expect("MSG Lobby livebot old help");
		Files.writeString(Path.of("livebot.dat"), settings + "helproom=new help\r\n");
		assertEquals("MSG Lobby livebot new help", askUntil(jack, "SAY /help", "MSG Lobby livebot", "new help"));
	}

	@Test
	void shutsDownWhenTheServerEndsTheConnection() throws Exception
	{
		Person jack = new Person(startServer(), "jack");
		files("downbot");
		Process bot = startChild("downbot", "pw", "localhost:" + jack.port, "1");
		//the profile asked for at login is printed
		waitForFile("downbot.out", "name=jack", true);
		// The server closes the bot's socket after KICKED; as the bot was logged in, the client
		// library calls closeDown, and the process must then exit.
		jack.say("KICK downbot bye");
		outputAtExit(bot, "downbot");
		assertTrue(read("downbot.dat").startsWith("#Properties for downbot"));
	}

	@Test
	void messageToEveryRoom() throws Exception
	{
		files("allbot");
		Person jack = new Person(startServer(), "jack");
		Person jill = new Person(jack.port, "jill");
		// jill is in Den before the bot logs in, so the JOIN lines the server sends at login put
		// Den in the client's room list.
		jill.say("ENTER Den");
		jill.expect("JOIN Den jill");
		// The bot is built directly so the test holds the object and can call SendMsgToAllRooms;
		// DigiBot.timer gets a fresh Timer before it.
		DigiBot.timer = new Timer();
		DigiBot bot = new DigiBot(new String[] {"allbot", "pw", "localhost:" + jack.port, "1"});
		jack.expect("MSG Lobby allbot hi jack");
		bot.SendMsgToAllRooms("hello rooms");
		jack.expect("MSG Lobby allbot hello rooms");
		jill.expect("MSG Den allbot hello rooms");
		jack.expect("JOIN Lobby allbot");
	}

	@Test
	void filesAreReadAtStart() throws Exception
	{
		//times as a locale with few spaces writes them
		Person jack = withBot("filebot", "logins.dat", "olduser@@01.12.2026, 13:00:00@@null@@\r\n",
			"messages.dat", "jill@@ kept@@bob@@01.12.2026, 13:00:00\r\n",
			"commands.dat", "userinfo,1,0,info,info <user>,Last login,of a user\r\nhelpcommand,1,0,help,help <command>,Help\r\n");
		jack.say("TELL filebot info olduser");
		jack.expect("PRIV filebot Info for olduser \\r\\nLast login: 01.12.2026, 13:00:00");
		jack.say("TELL filebot help info");
		jack.expect("PRIV filebot Last login,of a user");
		new Person(jack.port, "jill").expect("PRIV filebot bob has left a message for you:  kept");
	}
}
