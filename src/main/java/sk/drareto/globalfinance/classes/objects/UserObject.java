/*
 * The user's profile, login data, session token and business person contact, saved to preferences
 * as JSON under the key User and restored from there. retrieveFromSave yields null when nothing is
 * saved, because Gson parses the empty default to null. getFromSaveOrCreate replaces that null
 * with a fresh empty user.
 */
package sk.drareto.globalfinance.classes.objects;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import sk.drareto.globalfinance.classes.Consts;

public class UserObject {
    public String ClientID;
    public String Name;
    public String Surname;
    public String Email;
    public List<ChildrenObject> Children = new ArrayList<>();
    public String Town;
    public String Street;
    public String ZipCode;
    public String Phone;
    public String IdentificationNumber;

    public String Status;

    // user login
    public String Login;
    public String password;

    public String token;


    public int dbUserId;
    public String dbUserAvatar = "";
    public String dbLastLogin;
    public int dbHasDefaultPassword = 0;

    public int UnreadNews = 0;


    //Business person data
    public String BP_FullName;
    public String BP_Phone;
    public String BP_Email;
    public String BP_NBSnumber;
    public String BP_PersonalNumber;


    public boolean isLoginInfoValid() {
        // Only null is checked, so an empty login or password still counts as valid.
        return Login != null && password != null;
    }

    public boolean isIDValid() {
        return ClientID != null && !ClientID.isEmpty();
    }



    public void save(Context context) {
        SaveObject.saveObject(context, "User", this);
    }

    public static UserObject retrieveFromSave(Context context) {
        String serializedUser = SaveObject.getObject(context, "User");
        return new Gson().fromJson(serializedUser, UserObject.class);
    }

    public static UserObject getFromSaveOrCreate(Context context) {
        UserObject object = retrieveFromSave(context);

        if (object == null)
            return new UserObject();
        return object;
    }

    public String getAvatarURL() {
        // The avatar file name is appended to Consts.URL plus data/globalfinance/avatar/, so an
        // empty dbUserAvatar gives the folder path alone.
        return String.format("%sdata/globalfinance/avatar/%s", Consts.URL, dbUserAvatar);
    }


}
