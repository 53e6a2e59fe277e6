/*
 * Holds the phone's SIM cards and identifiers; the two ids are normalized so they are never null,
 * while the user account may be null.
 */
package com.letv.tracker.env;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone: its SIM cards, device ids and signed-in user accounts.
 */
public class Phone {

    private final List<SimCard> cards = new ArrayList<SimCard>();
    private String fuuid = "";
    private String uuid = "";
    private String userAccount;

    public List<SimCard> getCards() {
        return cards;
    }

    public void add(SimCard card) {
        cards.add(card);
    }

    /**
     * List.set replaces in place and needs 0 <= index < cards.size(); it never grows the list, so
     * a new slot must come through add.
     */
    public void replaceCard(int index, SimCard card) {
        cards.set(index, card);
    }

    public void setFuuid(String fuuid) {
        this.fuuid = fuuid == null ? "" : fuuid;
    }

    public String getFuuid() {
        return fuuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid == null ? "" : uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * @param userAccount comma-joined uids, or null when no one is signed in
     */
    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public String getLocation() {
        return null;
    }
}
