/*
 * Serializable list of MovieSeriesTAG groups.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 
* @category   本结构是用于扫描“vod_na.xml”文件
 */

public class MovieSeries implements Serializable {

    public List<MovieSeriesTAG> TAG; //MovieSeriesTAG是自定义的
    
    public MovieSeries() {
    	TAG = new ArrayList<MovieSeriesTAG>();
	}
    
    /**
     * Stores a new MovieSeriesTAG built from in, so later edits to in's fields do not reach this
     * list.
     */
    public void addTAG(MovieSeriesTAG in) {
    	  MovieSeriesTAG t = new MovieSeriesTAG(in);
    	  TAG.add(t);
	}
    
    /**
     * Builds a new list but adds the same MovieSeriesTAG objects, unlike addTAG, so both series
     * share each tag.
     */
    public MovieSeries(MovieSeries in) {
    	TAG = new ArrayList<MovieSeriesTAG>();
    	for ( int i=0;i< in.TAG.size();i++)
    		TAG.add(in.TAG.get(i));
	}
    public void clear()
    {
    	TAG.clear();
    }
}
