package com.lorranor.luan2;

public class ChannelBase
{
	/** The order being paid. */
	public static String orderid;
}
