package com.android.recharge;

/**
 * Plain holder for card fields. All fields are public and start as null or 0 until something fills
 * them.
 */
public class CpuCardInfo
{
	public String CardID; //卡逻辑ID
	public String CardVersion;  //卡版本号
	public String CardType; //卡类型
	public String UserType; //用户类型
	public String ExpiredDate; //卡的有效期
	public String SignedDate;  //发行日期
	public String LicencePlateNumber; //车牌号码
	public int	Money; //卡内余额
	public int	PlateColor;  //车牌颜色
	public String Provider; //发卡方标识
}
