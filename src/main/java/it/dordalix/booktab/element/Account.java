/*
 * Holds a user's login data and the publisher accounts linked to it. Getters fill in defaults: a
 * null or empty BT username falls back to username, and a null or empty role becomes student and
 * is stored back. Linked publishers are instances of the inner Editore class, matched by integer
 * id. Lookups scan the list in insertion order and return the first match.
 */
package it.dordalix.booktab.element;

import it.dordalix.booktab.editori.Zanichelli;

import java.util.ArrayList;

public class Account {

    public final static String STUDENT="student";
    public final static String TEACHER="teacher";

    private String username;
    private String btUsername;
    private String password;
    private String timestamp;
    private String role;
    private boolean dummy;

    /**
     * Never null. addEditore does not check ids, so duplicates can be added, and lookups then find
     * only the earliest one.
     */
    private ArrayList<Editore> editori=new ArrayList<Editore>();

    private int loggedWith;

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * With btUsername empty and username "mario", this returns "mario".
     */
    public String getBtUsername() {
        if (btUsername != null && !"".equals(btUsername))
            return btUsername;
        else
            return username;
    }

    public void setBtUsername(String btUsername) {
        this.btUsername = btUsername;
    }

    public int getLoggedWith() {
        return loggedWith;
    }

    public void setLoggedWith(int loggedWith) {
        this.loggedWith = loggedWith;
    }

    /**
     * The default is written back into the field, so later calls and getRoleDescription also see
     * student.
     */
    public String getRole() {
        if (role == null || "".equals(role)) {
            role = STUDENT;
        }
        return role;
    }
    
    /**
     * The match is case-sensitive. Any role other than the two constants, such as "Teacher" with a
     * capital, returns an empty string.
     */
    public String getRoleDescription() {
        if (role == null || "".equals(role)) {
            role = STUDENT;
        }
        if (role.equals(TEACHER))
        	return "Insegnante";
        else if (role.equals(STUDENT))
        	return "Studente";
        else 
        	return "";
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the list field itself, so a caller that changes it changes this account's links.
     */
    public ArrayList<Editore> getEditori() {
        return editori;
    }

    /**
     * Gives the same answer as getEditore(editorID) != null.
     */
    public boolean isLinkedEditor(int editorID) {
        for(Editore editor: editori) {
            if (editor.getId()==editorID)
                return true;
        }
        return false;
    }
    
    public Editore getEditore(int editorID) {
        for(Editore editor: editori) {
            if (editor.getId()==editorID)
            	return editor;
        }
        return null;
    }

    /**
     * Appends a new entry without looking for an existing one with the same id.
     */
    public void addEditore(String username, String pass, String token, int id) {
        Editore editore=new Editore();
        editore.setId(id);
        editore.setUsername(username);
        editore.setPassword(pass);
        editore.setToken(token);
        editori.add(editore);
    }

    /**
     * A non-static inner class, so each instance belongs to an Account. It holds one publisher's
     * credentials and token under an id that is compared against constants such as Zanichelli.ID.
     */
    public class Editore {
        private String username;
        private String password;
        private int id;
        private String token;

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
    /**
     * verifica se l'utente è associato ad un account Zanichelli
     * @return true se è un utente Zanichelli
     */
    public boolean isZanichelliUser() {
    	return isLinkedEditor(Zanichelli.ID);
    }
}
