/*
 * Plain data holder: public tel, p and up strings and a LocList list.
 */
package com.EvleNor.shopPR;

import java.util.List;

public class BsShop {
	public String tel;
	public String p;
	public List<LocList> lst;
	public String up;
}
