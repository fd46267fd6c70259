/*
 * Constant names double as text. Table names go straight into SQL, and property and column values
 * are matched by the case-sensitive valueOf.
 */
package org.ap;

public class Enums {
	
	public enum ConfigServerAction { updateAgentRegistration, updateAgentStatus, getConfig }
	
	public enum Table { FeedPreferences, Statistics }
	
	public enum EntitlementType { Product, Package, SavedSearch, OnDemand }
	
	public enum FeedNamingFormat { Date, IdDate }
	
	public enum FeedFolderStructure { Id, Name }
}
