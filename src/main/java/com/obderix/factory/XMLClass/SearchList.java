/*
 * Serializable search settings: hot and tip strings plus a list of SearchEngine entries.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchList implements Serializable {

	public String hot;
	public String tip;
	public List<SearchEngine> engines;

	public SearchList() {
		hot = "";
		tip = "";
		engines = new ArrayList<SearchEngine>();
	}

	/**
	 * New engines list, but the SearchEngine objects themselves are shared with in.
	 */
	public SearchList(SearchList in) {
		hot = in.hot;
		tip = in.tip;
		engines = new ArrayList<SearchEngine>();
		for (int i = 0; i < in.engines.size(); i++)
			engines.add(in.engines.get(i));
	}

}
