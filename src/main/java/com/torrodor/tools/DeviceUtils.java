/*
 * Decides, from a Bluetooth device name and a product identifier, whether the matching dock or
 * remote is connected, and, from a previously chosen product, which connection screens and intents
 * apply. Every method compares with equals on the product string, so a null product throws
 * NullPointerException, and an unrecognized product string keeps each method's starting value. The
 * dock and remote checks return false for a null device and for a null or empty device name.
 */
package com.torrodor.tools;

import android.bluetooth.BluetoothDevice;

public class DeviceUtils
{
	/**
	 * Each product accepts one exact, case-sensitive dock name, and four product constants share
	 * the same dock name, so one "Genie-Dock" device satisfies any of them. Example: Product.SR04
	 * with a dock named "Genie-Dock" returns true, and with "Gimbal-Dock" returns false.
	 */
	public static boolean checkDockProductConnect(String strProduct,
			BluetoothDevice selectdockDevice)
	{
		boolean bConnet = false;
		if (selectdockDevice != null)
		{
			String strDockName = "";
			// getName can return null, so the name is normalized to empty first; the length check
			// below then rejects both cases.
			if (selectdockDevice.getName() != null)
				strDockName = selectdockDevice.getName();
			
			if (strDockName.length() > 0)
			{
				
				if (strProduct.equals(Product.Fiebot)
						&& strDockName.equals("FieBot-Dock"))
					bConnet = true;
				else
					if (strProduct.equals(Product.Gimbal)
							&& strDockName.equals("Gimbal-Dock"))
						bConnet = true;
					else
						if (strProduct.equals(Product.Genie_Ading)
								&& strDockName.equals("Genie-Dock"))
							bConnet = true;
						else
							if (strProduct.equals(Product.Genie_QinAiPai)
									&& strDockName.equals("Genie-Dock"))
								bConnet = true;
							else
								if (strProduct.equals(Product.Genie_FollowMe)
										&& strDockName.equals("Genie-Dock"))
									bConnet = true;
								else
									if (strProduct.equals(Product.SR04)
											&& strDockName.equals("Genie-Dock"))
										bConnet = true;
									else
										if (strProduct
												.equals(Product.GenieIR)
												&& strDockName
														.equals("GenieIR-Dock"))
											bConnet = true;
										else
											if (strProduct
													.equals(Product.Genie_Afu)
													|| strProduct
															.equals(Product.Genie_Afu))
											{
												// Accepts either of two device names for this
												// product; a non-matching name ends the chain with
												// false, because the remaining branches are else
												// branches of this one.
												if (strDockName
														.equals("Genie-AFu2")
														|| selectdockDevice
																.getName()
																.equals("A-Fu"))
													bConnet = true;
											}
											else
										if (strProduct
												.equals(Product.Stick)
												&& strDockName
														.equals("Stick-Robot"))
											bConnet = true;
										else
											if(strProduct.equals(Product.Stick_Agan)
													&& strDockName.equals("Stick-Robot"))
											bConnet = true;
			}
		}
		
		return bConnet;
	}
	
	/**
	 * Only the first six products can return true, each on one exact remote name. The later
	 * branches assign false, which the result already holds, so for those products every remote
	 * name gives false; for example, Product.Stick with a remote named "Stick-Robot" returns
	 * false.
	 */
	public static boolean checkRemoteProductConnect(String strProduct,
			BluetoothDevice selectRemoteDevice)
	{
		boolean bConnet = false;
		if (selectRemoteDevice != null)
		{
			String strRemoteName = "";
			if (selectRemoteDevice.getName() != null)
				strRemoteName = selectRemoteDevice.getName();
			
			if (strRemoteName.length() > 0)
			{
				if (strProduct.equals(Product.Fiebot)
						&& strRemoteName.equals("FieBot-Rmt"))
					bConnet = true;
				else
					if (strProduct.equals(Product.Gimbal)
							&& strRemoteName.equals("Gimbal-Remote"))
						bConnet = true;
					else
						if (strProduct.equals(Product.Genie_Ading)
								&& strRemoteName.equals("Genie-Rmt"))
							bConnet = true;
						else
							if (strProduct.equals(Product.Genie_QinAiPai)
									&& strRemoteName.equals("Genie-Rmt"))
								bConnet = true;
							else
								if (strProduct.equals(Product.Genie_FollowMe)
										&& strRemoteName.equals("Genie-Rmt"))
									bConnet = true;
								else
									if (strProduct.equals(Product.SR04)
											&& strRemoteName.equals("Genie-Rmt"))
										bConnet = true;
									else
										if (strProduct.equals(Product.GenieIR))
										{
											bConnet = false;
										}
										else
											if (strProduct
													.equals(Product.Genie_Afu)
													|| strProduct
															.equals(Product.Genie_Afu))
												bConnet = false;
											else
										if (strProduct
												.equals(Product.Stick)
												&& strRemoteName
														.equals("Stick-Robot"))
											bConnet = false;
										else
											if(strProduct.equals(Product.Stick_Agan)
													&& strRemoteName.equals("Stick-Robot"))
											bConnet = false;
			}
		}
		
		return bConnet;
	}
	
	/**
	 * Returns true only for the first six products in the chain; the empty branches for the others
	 * and any unrecognized string leave false.
	 */
	public static boolean checkConnectAnotherDevice(String strPreviousProduct)
	{
		
		boolean bShow = false;
		if (strPreviousProduct.equals(Product.Fiebot)
				|| strPreviousProduct.equals(Product.Gimbal)
				|| strPreviousProduct.equals(Product.Genie_Ading)
				|| strPreviousProduct.equals(Product.Genie_QinAiPai)
				|| strPreviousProduct.equals(Product.Genie_FollowMe))
		{
			bShow = true;
		}
		else
			if (strPreviousProduct.equals(Product.SR04))
			{
				bShow = true;
			}
			else
				if (strPreviousProduct.equals(Product.GenieIR))
				{
				}
				else
					if (strPreviousProduct.equals(Product.Genie_Afu)
							|| strPreviousProduct.equals(Product.Genie_Afu))
					{
					}
					else
				if (strPreviousProduct.equals(Product.Stick))
				{
				}
				else
					if (strPreviousProduct.equals(Product.Stick_Agan))
					{
						
					}
		
		return bShow;
	}
	
	/**
	 * Agrees with checkConnectAnotherDevice for the ten listed products but starts from true, so
	 * an unrecognized string gives true here and false there.
	 */
	public static boolean checkConnectUI(String strPreviousProduct)
	{
		
		boolean bShow = true;
		if (strPreviousProduct.equals(Product.Fiebot)
				|| strPreviousProduct.equals(Product.Gimbal)
				|| strPreviousProduct.equals(Product.Genie_Ading)
				|| strPreviousProduct.equals(Product.Genie_QinAiPai)
				|| strPreviousProduct.equals(Product.Genie_FollowMe))
		{
			
		}
		else
			if (strPreviousProduct.equals(Product.SR04))
			{
				
			}
			else
				if (strPreviousProduct.equals(Product.GenieIR))
				{
					bShow = false;
				}
				else
					if (strPreviousProduct.equals(Product.Genie_Afu)
							|| strPreviousProduct.equals(Product.Genie_Afu))
						bShow = false;
					else
				if (strPreviousProduct.equals(Product.Stick))
					bShow = false;
				else
					if (strPreviousProduct.equals(Product.Stick_Agan))
					{
						bShow = false;
					}
		
		return bShow;
	}
	
	/**
	 * Returns false only for the two stick products; every other string, listed or not, gives
	 * true.
	 */
	public static boolean checkConnectIntent(String strPreviousProduct)
	{
		
		boolean bShow = true;
		if (strPreviousProduct.equals(Product.Fiebot)
				|| strPreviousProduct.equals(Product.Gimbal)
				|| strPreviousProduct.equals(Product.Genie_Ading)
				|| strPreviousProduct.equals(Product.Genie_QinAiPai)
				|| strPreviousProduct.equals(Product.Genie_FollowMe)
				|| strPreviousProduct.equals(Product.GenieIR)
				|| strPreviousProduct.equals(Product.SR04)
				|| strPreviousProduct.equals(Product.Genie_Afu)
				|| strPreviousProduct.equals(Product.Genie_Afu))
		{
			
		}
		else
			if (strPreviousProduct.equals(Product.Stick))
			{
				bShow = false;
			}
			else
				if (strPreviousProduct.equals(Product.Stick_Agan))
				{
					bShow = false;
				}
		
		return bShow;
	}
}
