/*
 * Defines integer status codes numbered from 6 to 15 for Bluetooth, card-read, server, network and
 * device-access outcomes, each described by its Chinese comment.
 */
package com.gz.bluetooth.common;

public class Constants {

	/**
	 * 蓝牙未连接
	 */	
	public static int BLUETOOTH_NOT_CONNECT = 6;

	/**
	 * 读卡成功
	 */	
	public static int READ_CARD_SUCCESS = 7;

	/**
	 * 服务器连接不上
	 */	
	public static int SERVER_CANNOT_CONNECT = 8;

	/**
	 * 读卡失败
	 */	
	public static int READ_CARD_FAILED = 9;

	/**
	 * 卡未发现
	 */	
	public static int CARD_LOST = 10;	

	/**
	 * 网络超时
	 */	
	public static int NETWORK_TIMEOUT = 11;

	/**
	 * 蓝牙响应超时
	 */	
	public static int RECIVE_TIMEOUT = 12;

	/**
	 * 服务器忙
	 */	
	public static int SERVER_BUSY = 13;

	/**
	 * 设备未连接(设备没有插驱动或者未打开)
	 */	
	public static int Device_NotConnect = 14;

	/**
	 * 设备获取使用权限
	 */	
	public static int Device_GettingPermisson = 15;

}
