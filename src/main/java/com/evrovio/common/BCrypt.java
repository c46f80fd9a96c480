/*
 * Static pass-throughs to jBCrypt; only checkpw adds behaviour, turning a malformed stored hash
 * into a failed match.
 */
package com.evrovio.common;

/**
 * Password hashing for the offline login, handed to jBCrypt.
 */
public class BCrypt {

	/**
	 * logRounds is the log2 of the work, so 10 means 1024 rounds and each step up doubles the
	 * hashing time.
	 */
	public static String gensalt(int logRounds) {
		return org.mindrot.jbcrypt.BCrypt.gensalt(logRounds);
	}

	public static String hashpw(String password, String salt) {
		return org.mindrot.jbcrypt.BCrypt.hashpw(password, salt);
	}

	/**
	 * A hash that jBCrypt rejects, such as the empty one stored before any online login, matches
	 * no password.
	 */
	public static boolean checkpw(String password, String hashed) {
		try {
			return org.mindrot.jbcrypt.BCrypt.checkpw(password, hashed);
		} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
			return false;
		}
	}
}
