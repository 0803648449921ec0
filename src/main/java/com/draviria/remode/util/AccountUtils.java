/*
 * Derives an account hash from the device's first Google account and provides MD5 hex helpers.
 * getAccountHash takes that account's name and cuts it at the @. It then encodes the remaining
 * user name with a salt string resource via XorCodec and hashes the result with md5Unpadded.
 */
package com.draviria.remode.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.content.Context;
import android.text.TextUtils;

import com.draviria.R;
import com.draviria.remode.billing.XorCodec;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AccountUtils {

	private static String getAccountUsername(Context ctx) {
		AccountManager accountManager = AccountManager.get(ctx);
		Account account = findGoogleAccount(accountManager);
		return account == null ? null : stripEmailDomain(account.name);
	}

	private static Account findGoogleAccount(AccountManager accountManager) {
		Account[] accounts = accountManager.getAccountsByType("com.google");
		// Only the first account of type com.google is used; having none gives null.
		return accounts.length > 0 ? accounts[0] : null;
	}

	public static String getAccountHash(Context ctx) throws AccountsException {
		// A missing account or an empty user name throws AccountsException. An account name of the
		// form user@domain is reduced to user before encoding.
		String username = getAccountUsername(ctx);
		if (TextUtils.isEmpty(username)) {
			throw new AccountsException();
		}
		String salt = ctx.getString(R.string.account_salt_key);
		return md5Unpadded(XorCodec.encode(username, salt));
	}

	private static String stripEmailDomain(String email) {
		if (!TextUtils.isEmpty(email)) {
			int endIndex = email.indexOf("@");
			if (endIndex != -1) {
				email = email.substring(0, endIndex);
			}
		}
		return email;
	}

	@Deprecated
	public static String md5Unpadded(String emailAddress) {
		String retval = "";
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(emailAddress.getBytes(), 0, emailAddress.length());
			byte[] digest = m.digest();
			BigInteger i = new BigInteger(1, digest);
			// A positive BigInteger printed in base 16 drops leading zeros, so the result can be
			// shorter than 32 digits, whereas md5Hex pads to 32.
			retval = i.toString(16);
		} catch (Exception e) {
		}
		// Any failure leaves the empty string as the result.
		return retval;
	}

	public static String md5Hex(String in) {
		String retval = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes(), 0, in.length());
			BigInteger i = new BigInteger(1, digest.digest());
			retval = String.format("%032x", i);
		} catch (Exception e) {
		}
		return retval;
	}

}
