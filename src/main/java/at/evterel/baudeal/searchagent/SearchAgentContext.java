/*
 * Shared state the host activity keeps for the search-agent screens: the loaded search items and
 * the one item chosen for editing.
 */
package at.evterel.baudeal.searchagent;

import at.evterel.baudeal.models.SearchItem;

import java.util.List;

public interface SearchAgentContext {
	
	public void setSearchItems(List<SearchItem> searchList);
	public void addSearchItem(SearchItem si);
	public List<SearchItem> getSearchItems();
	public void setNeedsUpdate(SearchItem si);
	public SearchItem getNeedsUpdate();

}
