/*
 * Serializable title/value pair; value starts as "1" and title empty.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;

/** 
 *
 *         互动参数信息.
 * 
 */
public class ArgumentComInfo implements Serializable {

	public String title = "";
	public String value = "1";

}
