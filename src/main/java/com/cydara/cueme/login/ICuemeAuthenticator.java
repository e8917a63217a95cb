/*
 * Declares four callbacks run before and after login and logout, each given a Context and Logger;
 * both login callbacks return a String.
 */
package com.cydara.cueme.login;

import android.content.Context;

import com.cydara.mmi.log.Logger;

public interface ICuemeAuthenticator {

   public abstract String onPreLogin(Context context, Logger logger);

   public abstract String onPostLogin(Context context, Logger logger, String attid, String s);

   public abstract void onPreLogout(Context context, Logger logger);

   public abstract void onPostLogout(Context context, Logger logger);
}
