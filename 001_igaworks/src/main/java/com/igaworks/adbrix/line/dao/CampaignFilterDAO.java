/*
 * Keeps two black lists per space key, the working one and the config's original, in one
 * process-wide instance. All the list methods are synchronized and so share one lock. Each put and
 * get copies the list, so a caller that edits a list it passed in or got back never changes what
 * is stored. A space with no stored list reads back null.
 */
package com.igaworks.adbrix.line.dao;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps, in memory and per space key, the campaign black list sent with each ad request and the
 * original list of the config that it returns to. Lists are stored and handed out as copies.
 */
public class CampaignFilterDAO {

	private static CampaignFilterDAO INSTANCE = null;

	private HashMap<String, ArrayList<String>> blackLists = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> originalBlackLists = new HashMap<String, ArrayList<String>>();

	private CampaignFilterDAO(){}

	/**
	 * synchronized so two first callers can't make two instances holding separate lists.
	 */
	public static synchronized CampaignFilterDAO getInstance(){
		if(INSTANCE == null)
			INSTANCE = new CampaignFilterDAO();

		return INSTANCE;
	}

	public synchronized void upSertBlackList(String spaceKey, ArrayList<String> list){
		blackLists.put(spaceKey, copy(list));
	}

	public synchronized ArrayList<String> getBlackList(String spaceKey){
		return copy(blackLists.get(spaceKey));
	}

	public synchronized void upSertOriginalBlackList(String spaceKey, ArrayList<String> list){
		originalBlackLists.put(spaceKey, copy(list));
	}

	public synchronized ArrayList<String> getOriginalBlackList(String spaceKey){
		return copy(originalBlackLists.get(spaceKey));
	}

	/**
	 * @return the language code of the context's locale, such as "en"
	 */
	public String getLanguageSetting(Context context){
		// Reads the current locale on each call; it touches no shared state, which is why it needs
		// no lock.
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	private static ArrayList<String> copy(ArrayList<String> list){
		return list == null ? null : new ArrayList<String>(list);
	}
}
