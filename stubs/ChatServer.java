// Stand-in for the chat server that the bot was written for: a small working chat server that
// serves one site. One line-based text protocol over TCP, the same for the bot's client library
// (stubs/com/lanvitec/digichat/client/bot/BotAPI.java) and for a person typing into nc or telnet;
// README.md lists its lines. Passwords are not checked: sign-in is not rebuilt.
// Start: java -cp target/classes ChatServer [port] [site id]
import com.lanvitec.digichat.client.bot.BotAPI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatServer implements Runnable
{
	final ServerSocket listener;
	final int site;
	//the users online by name, in order of login
	private final Map<String, User> users = new LinkedHashMap<String, User>();

	public ChatServer(int port, int site) throws IOException
	{
		listener = new ServerSocket(port);
		this.site = site;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : BotAPI.DEFAULT_PORT;
		int site = args.length > 1 ? Integer.parseInt(args[1]) : 1;
		System.out.println("Chat server for site " + site + " on port " + port);
		new ChatServer(port, site).run();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				new Thread(new User(listener.accept())).start();
			}
		}
		catch (IOException e)
		{
			System.out.println("Chat server stopped: " + e.getMessage());
		}
	}

	class User implements Runnable
	{
		final Socket socket;
		final PrintWriter out;
		String name;
		String room = BotAPI.LOBBY;
		String icon = "0";
		String login;

		User(Socket socket) throws IOException
		{
			this.socket = socket;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		}

		public void run()
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null)
				{
					handle(line);
				}
			}
			catch (IOException e)
			{
			}
			quit();
		}

		void handle(String line)
		{
			synchronized (ChatServer.this)
			{
				String[] p = line.split(" ", 3);
				String text = p.length > 2 ? p[2] : "";
				if (name == null)
				{
					login(line.split(" "));
				}
				else if (p[0].equals("ENTER") && p.length > 1)
				{
					broadcast("LEAVE " + room + " " + name);
					room = p[1];
					broadcast("JOIN " + room + " " + name);
				}
				else if (p[0].equals("SAY"))
				{
					text = line.substring(Math.min(line.length(), 4));
					for (User u : users.values())
					{
						if (u != this && u.room.equals(room))
						{
							u.out.println("MSG " + room + " " + name + " " + text);
						}
					}
				}
				else if (p.length < 2)
				{
					out.println("ERROR unknown command: " + line);
				}
				else if (p[0].equals("ICON"))
				{
					icon = p[1];
				}
				else if (!users.containsKey(p[1]))
				{
					out.println("ERROR no such user: " + p[1]);
				}
				else if (p[0].equals("TELL") && !p[1].equals(name))
				{
					users.get(p[1]).out.println("PRIV " + name + " " + text);
				}
				else if (p[0].equals("KICK"))
				{
					User u = users.get(p[1]);
					u.out.println("KICKED " + text);
					u.quit();
				}
				else if (p[0].equals("PROFILE"))
				{
					User u = users.get(p[1]);
					out.println("PROFILE " + u.name + " name=" + u.name + " room=" + u.room + " icon=" + u.icon + " login=" + u.login);
				}
			}
		}

		//LOGIN <name> <password> <site id>
		void login(String[] p)
		{
			if (p.length != 4 || !p[0].equals("LOGIN"))
			{
				refuse("log in first: LOGIN <name> <password> <site id>");
			}
			else if (!p[3].equals(String.valueOf(site)))
			{
				refuse("no such site: " + p[3]);
			}
			else if (users.containsKey(p[1]))
			{
				refuse(p[1] + " is online already");
			}
			else
			{
				name = p[1];
				login = LocalDateTime.now().withNano(0).toString();
				broadcast("JOIN " + room + " " + name);
				users.put(name, this);
				for (User u : users.values())
				{
					out.println("JOIN " + u.room + " " + u.name);
				}
				out.println("OK");
			}
		}

		void refuse(String reason)
		{
			out.println("ERROR " + reason);
			quit();
		}

		//ends the connection; everyone is told that a logged-in user has left
		void quit()
		{
			synchronized (ChatServer.this)
			{
				if (name != null && users.remove(name, this))
				{
					broadcast("LEAVE " + room + " " + name);
				}
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	void broadcast(String line)
	{
		for (User u : new ArrayList<User>(users.values()))
		{
			u.out.println(line);
		}
	}
}
