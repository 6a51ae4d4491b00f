/*
 * Describes the server that hosts the gateway service: host, port, URL alias, optional language
 * and polling interval. The constructor normalises its inputs and then resolves the host into all
 * of its IP addresses. checkAddress compares an address string against those resolved addresses.
 * generateRootURL and generateRootURLLang build the base HTTP URL from the stored fields. The
 * no-argument constructor sets nothing, so every field and the address list stay at their
 * defaults.
 */
package com.zennotec.cp.sys.mielegw;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 
 * ServerInfo
 * 
 * information on the server hosting this service
 * NULL allowed for lang
 *
 */
public class ServerInfo {

	private String	host;
	private int	port;
	private String	alias;
	private String	lang;
	private int	pollingInterval;
	
	private String[]	serverAddress;
	
	public ServerInfo()
	{
		
	}
	
	public ServerInfo(String _host, int port, String alias, String lang, int pollingInterval)
	{
		host = _host;
		// A loopback name or address is replaced with this machine's own address, so URLs and
		// address checks use the real address. If that lookup fails, the stack trace is printed
		// and host keeps the loopback value.
		if (host != null && (host.equals("localhost") || host.equals("127.0.0.1")))
		{
			try {
				host = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		this.port = port;
		this.alias = alias;
		this.lang = lang;
		this.pollingInterval = pollingInterval;
		
		// Only one trailing slash is removed, because generateRootURL appends its own: "svc/"
		// becomes "svc", but "svc//" becomes "svc/".
		if (this.alias != null && this.alias.endsWith("/"))
			this.alias = alias.substring(0, alias.length() - 1);

		// An empty language counts as no language, so generateRootURLLang adds no query parameter
		// for it.
		if (this.lang != null && this.lang.equals("")) {
			this.lang = null;
		}
		// Runs after host is normalised, so the resolved addresses belong to the final host value.
		getServerIPs();
	}
	
	/**
	 * Whenever resolution throws or gives nothing, serverAddress falls back to a one-element array
	 * holding the host string itself.
	 */
	protected void getServerIPs()
	{
		try {
			InetAddress[] address = InetAddress.getAllByName(getHost());
			if (address != null)
			{
				serverAddress = new String[address.length];
				for (int i= 0; i < address.length; i++)
				{
					serverAddress[i] = address[i].getHostAddress();
				}
			}		
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			serverAddress = new String[] {this.getHost()};
		}
		
		if (serverAddress == null)
			serverAddress = new String[] {this.getHost()};
	}
	
	/**
	 * Comparison is exact string equality against the resolved textual addresses; a host name
	 * passed in will not match its own IP form.
	 */
	public boolean checkAddress(String address)
	{
		for (int i= 0; i<serverAddress.length; i++)
		{
			if (serverAddress[i].equals(address))
			{
				return true;
			}
		}
		return false;
	}
	
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	public String getAlias() {
		return alias;
	}
	public String getLang() {
		return lang;
	}
	public int getPollingInterval() {
		return pollingInterval;
	}
	
	public String generateRootURL()
	{
		if (host == null) return null;
		String toReturn = "http://"+host;
		if (port>0) toReturn += ":"+port;
		toReturn += '/';
		toReturn += alias + '/';
		return toReturn;
	}
	
	public String generateRootURLLang()
	{
		String toReturn = generateRootURL();
		if (toReturn == null) return null;
		if (lang != null) toReturn += ("?language=" + lang);
		return toReturn;
	}
	
	@Override
	public String toString()
	{
		return generateRootURL();
	}
	
	private static void testHost(String host)
	{
		try {
			System.out.println("find all aliases for host '" + host +"'");
			InetAddress[] address = InetAddress.getAllByName(host);
			for (int i= 0; i < address.length; i++)
			{
				System.out.println("alias[" + i + "] name: " + address[i].getHostName() +", address: " +address[i].getHostAddress());
			}
		} catch (UnknownHostException e) {
			System.out.println("cannot get aliases for host " + host);
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Diagnostic entry point that prints how several host names and addresses resolve on this
	 * machine.
	 */
	public static void main(String args[]) throws UnknownHostException
	{
		testHost("localhost");
		testHost("127.0.0.1");
		System.out.println("this machine current IP: " + InetAddress.getLocalHost().getHostAddress());
		testHost(InetAddress.getLocalHost().getHostAddress());
		testHost("172.22.205.12");
		testHost("gateway.example");
		testHost("172.22.205.50");
	}
}
