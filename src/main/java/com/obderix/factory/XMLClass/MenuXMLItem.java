/*
 * Serializable type with no fields; its fixed serialVersionUID is its only member.
 */
package com.obderix.factory.XMLClass;

import java.io.Serializable;

public class MenuXMLItem implements Serializable {

	private static final long serialVersionUID = 1L;
}
