/*
 * Holds the agent's connection settings read from the properties file: configuration server, agent
 * name, credentials and the useRxtx switch. It is plain getters and setters with no checks, so a
 * setting left out of the file stays null.
 */
package org.ap.models;

public class AgentPreferences {
	
	private String configurationServer;
	private String agentName;
	private String userName;
	private String password;
	private boolean useRxtx;
	
	public String getConfigurationServer() { return configurationServer; }
	
	public void setConfigurationServer(String configurationServer) { this.configurationServer = configurationServer; }
	
	public String getAgentName() { return agentName; }
	
	public void setAgentName(String agentName) { this.agentName = agentName; }
	
	public String getUserName() { return userName; }
	
	public void setUserName(String userName) { this.userName = userName; }
	
	public String getPassword() { return password; }
	
	public void setPassword(String password) { this.password = password; }
	
	public boolean isUseRxtx() { return useRxtx; }
	
	public void setUseRxtx(boolean useRxtx) { this.useRxtx = useRxtx; }
}
