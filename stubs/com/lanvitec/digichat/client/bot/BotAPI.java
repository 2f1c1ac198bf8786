// Stand-in for the chat server's client library: connects a Bot to the stand-in chat server
// (stubs/ChatServer.java) over its line-based text protocol, hands on what arrives to the
// bot's callbacks, and keeps the client's own copy of the rooms and their users.
package com.lanvitec.digichat.client.bot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BotAPI
{
	public static final int DEFAULT_PORT = 4500;
	public static final String LOBBY = "Lobby";

	private final Bot bot;
	private PrintWriter out;
	private String name;
	private boolean loggedIn;
	private String currentRoom = LOBBY;
	//room name -> its users in order of entry
	private final Map<String, List<String>> rooms = new LinkedHashMap<String, List<String>>();

	public BotAPI(Bot bot)
	{
		this.bot = bot;
		rooms.put(LOBBY, new ArrayList<String>());
	}

	//host is "host" or "host:port"
	public void connect(String name, String password, String host, int siteId, Object unused) throws IOException
	{
		int port = DEFAULT_PORT;
		int colon = host.lastIndexOf(':');
		if (colon >= 0)
		{
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		this.name = name;
		Socket socket = new Socket(host, port);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		out.println("LOGIN " + name + " " + password + " " + siteId);
		new Thread(() -> read(in), "BotAPI " + name).start();
	}

	private void read(BufferedReader in)
	{
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				try
				{
					handle(line);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (IOException e)
		{
		}
		if (loggedIn)
		{
			bot.closeDown();
		}
	}

	private void handle(String line)
	{
		String[] p = line.split(" ", 4);
		if (p[0].equals("OK"))
		{
			loggedIn = true;
			bot.loginComplete(true);
		}
		else if (p[0].equals("ERROR") && !loggedIn)
		{
			bot.rejectLogin(line.substring(p[0].length()).trim());
		}
		else if (p[0].equals("JOIN"))
		{
			join(p[1], p[2]);
		}
		else if (p[0].equals("LEAVE"))
		{
			leave(p[1], p[2]);
		}
		else if (p[0].equals("MSG"))
		{
			bot.receiveMessage(p[2], unescape(p.length > 3 ? p[3] : ""));
		}
		else if (p[0].equals("PRIV"))
		{
			p = line.split(" ", 3);
			bot.receivePrivateMessage(p[1], unescape(p.length > 2 ? p[2] : ""));
		}
		else if (p[0].equals("PROFILE"))
		{
			p = line.split(" ");
			Properties profile = new Properties();
			for (int i = 2; i < p.length; i++)
			{
				int eq = p[i].indexOf('=');
				profile.setProperty(p[i].substring(0, eq), p[i].substring(eq + 1));
			}
			bot.receiveProfile(p[1], profile);
		}
		else
		{
			System.out.println("From the server: " + line);
		}
	}

	private synchronized void join(String room, String user)
	{
		List<String> users = rooms.get(room);
		if (users == null)
		{
			users = new ArrayList<String>();
			rooms.put(room, users);
		}
		users.add(user);
		if (user.equals(name))
		{
			currentRoom = room;
		}
	}

	private synchronized void leave(String room, String user)
	{
		List<String> users = rooms.get(room);
		if (users != null && users.remove(user) && users.isEmpty() && !room.equals(LOBBY))
		{
			rooms.remove(room);
		}
	}

	public void enterRoom(String room, String password)
	{
		out.println("ENTER " + room + (password == null || password.isEmpty() ? "" : " " + password));
	}

	public void sendMessage(String text)
	{
		out.println("SAY " + escape(text));
	}

	public void sendPrivateMessage(String user, String text)
	{
		out.println("TELL " + user + " " + escape(text));
	}

	public void kickUser(String user, boolean unused1, boolean unused2, String text)
	{
		out.println("KICK " + user + " " + escape(text));
	}

	public void setIconID(int id)
	{
		out.println("ICON " + id);
	}

	public void requestProfile(String user)
	{
		out.println("PROFILE " + user);
	}

	public synchronized String[] getRoomNames()
	{
		return rooms.keySet().toArray(new String[0]);
	}

	public synchronized String[] getUsersForRoom(String room)
	{
		List<String> users = rooms.get(room);
		return users == null ? new String[0] : users.toArray(new String[0]);
	}

	public synchronized int getUserCountForRoom(String room)
	{
		return getUsersForRoom(room).length;
	}

	public synchronized String getCurrentRoom()
	{
		return currentRoom;
	}

	//a line break travels as \n or \r, a backslash as \\
	static String escape(String text)
	{
		return text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	static String unescape(String text)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length())
			{
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			s.append(c);
		}
		return s.toString();
	}
}
