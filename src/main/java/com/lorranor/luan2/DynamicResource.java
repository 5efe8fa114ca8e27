/*
 * Exposes the pay-result layout, its views and its two status drawables as static resource ids.
 */
package com.lorranor.luan2;

import com.lorranor.ldt3.gfmotu.R;

public class DynamicResource
{
	public static int pay_result = R.layout.pay_result;
	public static int paysuc = R.id.paysuc;
	public static int tvpay = R.id.tvpay;
	public static int butok = R.id.butok;
	public static int auth_follow_cb_chd = R.drawable.auth_follow_cb_chd;
	public static int timg1 = R.drawable.timg1;
}
