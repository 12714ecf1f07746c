/*
 * Stand-in for the ID-card reader SDK (a device): the card's data, as the reader's JSON reply
 * carries it. See README.md.
 */
package cn.com.senter.model;

public class IdentityCardZ {

	public String name;
	public String sex;
	public String ethnicity;
	public String birth;
	public String address;
	public String cardNo;
	public String authority;
	public String period;
	/** The photo, as image bytes. */
	public byte[] avatar;
}
