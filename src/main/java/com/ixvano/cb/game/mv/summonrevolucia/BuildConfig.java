package com.ixvano.cb.game.mv.summonrevolucia;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
