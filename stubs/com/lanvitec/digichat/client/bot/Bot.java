// Stand-in for the chat server's client library: the callbacks that a bot implements.
// BotAPI calls them from its reader thread.
package com.lanvitec.digichat.client.bot;

import java.util.Properties;

public interface Bot
{
	//the connection of a logged-in bot has ended
	void closeDown();

	void loginComplete(boolean result);

	void receiveMessage(String userName, String message);

	void receivePrivateMessage(String fromUser, String message);

	void rejectLogin(String message);

	void receiveProfile(String userName, Properties profile);
}
