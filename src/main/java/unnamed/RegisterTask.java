/*
 * Builds an XML request body for one of several account operations, chosen by the handler type.
 * The constructor first loads device attributes and stored settings into PersistentStore globals,
 * then calls buildPostData, then fills $regdays$. doPost drops any session id before posting. On
 * success, parseResponse writes server-returned fields into settings, stores them, and for type
 * 301 chains a second request of type 101.
 */
package unnamed;

/**
 * Request handler for registration and account requests.
 */
public final class RegisterTask extends RequestHandler {

	/**
	 * With no argument, the type-301 template is used.
	 */
	public RegisterTask() {
		this(301);
	}

	/**
	 * Types 301, 304, 305 and 306 each pick their own template, and any other type falls through
	 * to the reset-PIN template. The final argument is true only for type 305.
	 */
	public RegisterTask(int type) {
		super(type,
					type == 301 //register
					?
					"<rg un=\"$un$\" pw=\"$pw$\" sq=\"$sq$\" sa=\"$sa$\" $regdays$>"
					 + "<uu fn=\"$fn$\" ln=\"$ln$\" mn=\"$mn$\" un=\"\" pw=\"\" sq=\"$sq$\" sa=\"$sa$\" rs=\"$rs$\" />"
					 + "<sync s=\"$device$\" t=\"0\" ta=\"VUUM"
					 + "\"><u/>"
					 + "<ss t=\"d\"><s name=\"id\" value=\"$device$\" /><s name=\"payer\" value=\"$payer$\" /><s name=\"app\" value=\"Postbox 2.0\" /><s name=\"mem\" value=\"$mem$\" /><s name=\"pstore\" value=\"$ps$\" /><s name=\"version\" value=\"$ver$\" /><s name=\"build\" value=\"$bname$\" /></ss></sync></rg>"
					 : (type == 304
							? "<rg un=\"$un$\" pw=\"$pw$\" en=\"f\" />" :
							(type == 305 // verify cc:
							 ? "<rg un=\"$un$\" pw=\"$pw$\" >"
							 + "<ucc cn=\"$cardnum$\" ct=\"$cardtyp$\" em=\"$expmon$\" ey=\"$expyr$\" vc=\"$cardsec$\" bz=\"$cczip$\" nc=\"$cardname$\" />"
							 + "<sync s=\"$device$\" t=\"0\" ta=\"VUUM"
							 + "\"><u/>"
							 + "<ss t=\"d\"><s name=\"id\" value=\"$device$\" /><s name=\"payer\" value=\"$payer$\" /><s name=\"app\" value=\"Postbox 2.0\" /><s name=\"mem\" value=\"$mem$\" /><s name=\"pstore\" value=\"$ps$\" /><s name=\"version\" value=\"$ver$\" /><s name=\"build\" value=\"$bname$\" /></ss></sync></rg>"
							 : (type == 306 // seed UN:
									? "<rg un=\"$un$\" uns=\"t\" />" :
									/* reset PIN: */
									"<rg un=\"$un$\" pw=\"$pw$\" sq=\"$sq$\" sa=\"$sa$\" >"
									+
									"<uu fn=\"$fn$\" ln=\"$ln$\" mn=\"$mn$\" un=\"$un$\" pw=\"$npin$\" sq=\"$sq$\" sa=\"$sa$\" rs=\"$rs$\" />"
									+ "<sync s=\"$device$\" t=\"0\" ta=\""
									+ "VUUM"
									+ "\"><u/>"
									+ "<ss t=\"d\"><s name=\"id\" value=\"$device$\" /><s name=\"payer\" value=\"$payer$\" /><s name=\"app\" value=\"Postbox 2.0\" /><s name=\"mem\" value=\"$mem$\" /><s name=\"pstore\" value=\"$ps$\" /><s name=\"version\" value=\"$ver$\" /><s name=\"build\" value=\"$bname$\" /></ss></sync></rg>"))),
					AppConstants.placeholderSetB, type == 305);
		RequestHandler.putSystemAttributes();
		PersistentStore ps = RequestHandler.getSettings();
		// Defaults to "n" when settings hold no "rs" value.
		PersistentStore.setGlobal("$rs$", ps.getAttribute("rs", "n"));
		// For type 304 the user name and password come from stored settings rather than from
		// values entered earlier.
		if (handlerType == 304) {
			PersistentStore.setGlobal("$un$", ps.getAttribute("un"));
			PersistentStore.setGlobal("$pw$", ps.getAttribute("pw"));
		}
		if (handlerType == 302) {
			PersistentStore.setGlobal("$npin$", PersistentStore.getGlobal("$pw$"));
		}
		// $cardtyp$ is always derived from $carddesc$ through encodeB, replacing any earlier
		// value.
		PersistentStore.setGlobal("$cardtyp$",
															Settings.encodeB(PersistentStore.getGlobal("$carddesc$")));
		// apply billing zip code default:
		if (PersistentStore.getGlobal("$cczip$") == null) {
			PersistentStore.setGlobal("$cczip$",
																PersistentStore.getGlobal("$ccpostal$"));
		}
		// create the post data:
		buildPostData();
		// insert registration days:
		postData = StringUtil.replaceAll(postData, "$regdays$",
																		 LoginRequest.createDeviceTag());
	}

	public final boolean doPost() throws Exception {
		// Clearing the session id first makes the base post go out without an existing session.
		sessionId = null;
		return super.doPost();
	}

	/**
	 * Does nothing more if the base parse failed. Type 306 only copies the returned "un" into $un$
	 * and stops. Every other type applies the attribute map, saves the session fields when
	 * present, makes type-specific changes and stores the settings.
	 */
	public final void parseResponse() throws Exception {
		super.parseResponse();
		if (!success)
			return;
		if (handlerType == 306) {
			String x;
			if ( (x = StringUtil.getAttributeValue(responseHeader, "un"))
					!= null) {
				PersistentStore.setGlobal("$un$", x);
			} else {
				Logger.logError("no UN provided for HANDLER_SEED_UN");
			}
			return;
		}

		if (handlerType == 301) {
			CommandHandler.clearCaches(false);
			RequestHandler.clearObjectCache();
		}

		Settings ps = RequestHandler.getSettings();
		ps.applyAttrMap();

		String s;
		// session fields returned by the server:
		if ( (s = StringUtil.getAttributeValue(responseHeader, "ex"))
				!= null) {
			ps.setAttribute("ex", s);
			// These are copied only when "ex" is present, and each may be set to null if the
			// response lacks it.
			ps.setAttribute("cl", StringUtil.getAttributeValue(responseHeader, "cl"));
			ps.setAttribute("s", StringUtil.getAttributeValue(responseHeader, "s"));
		}

		switch (handlerType) {
			case 301:
				// set initial timestamp:
				ps.setAttribute("ts2", "" + System.currentTimeMillis());
				break;
			case 303:
				ps.setAttribute("pw", PersistentStore.getGlobal("$npin$"));
				break;
			case 304:
				ps.clearAccountFields();
				ps.setAttribute("cl", "t");
				break;
		}
		// store new settings:
		String username = ps.getAttributeMapped("$username$");
		ps.store();
		// For type 301, the follow-up handler's outcome replaces success, errorMessage and
		// errorCode, so a failed follow-up reports failure even though registration succeeded.
		if (handlerType == 301) {
			RequestHandler rh = RequestHandler.makeHandler(101, callback);
			success = rh.doPost();
			errorMessage = rh.errorMessage;
			errorCode = rh.errorCode;
		}
		RequestHandler.clearObjects();
		PersistentStore.setGlobal("$yn$", username);

	}

}
