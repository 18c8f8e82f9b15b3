/*
 * Lists two API kinds; eAPI_Max comes last, so its ordinal equals their count.
 */
package com.ixvano.cb.game.mv.summonrevolucia.util;

public enum UtilAPIEnums {
	eAPI_Login,
	eAPI_ShopCharge,
	eAPI_Max;
}
