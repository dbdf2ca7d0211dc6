package com.obsavan.android.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in account. Read with Gson from the "data" object of the account server's replies
 * and kept as JSON in the preferences ("user_object"), so the field names are the server's names
 * (the same camelCase names the app posts: name, email, password, contactNumber, country,
 * profilePic). dbId is the id of the user's database document; createdAt is in seconds.
 */
public class User {

  private String id;
  private String dbId;
  private String name;
  private String email;
  private String password;
  private String contactNumber;
  private String country;
  private String profilePic;
  private long createdAt;
  private String subscriptionLevel;
  private String backupPassword;
  private boolean migratedUser;
  private List<String> userAdminChannels = new ArrayList<>();
  private List<String> registeredPurchaseTokens = new ArrayList<>();
  /** Set when the profile changed here and must be written to the user's document. */
  private transient boolean infoUpdated;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDbId() {
    return dbId;
  }

  public void setDbId(String dbId) {
    this.dbId = dbId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getContactNumber() {
    return contactNumber;
  }

  public void setContactNumber(String contactNumber) {
    this.contactNumber = contactNumber;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getProfilePic() {
    return profilePic;
  }

  public void setProfilePic(String profilePic) {
    this.profilePic = profilePic;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
  }

  public String getSubscriptionLevel() {
    return subscriptionLevel;
  }

  public void setSubscriptionLevel(String subscriptionLevel) {
    this.subscriptionLevel = subscriptionLevel;
  }

  public String getBackupPassword() {
    return backupPassword;
  }

  public void setBackupPassword(String backupPassword) {
    this.backupPassword = backupPassword;
  }

  public boolean isMigratedUser() {
    return migratedUser;
  }

  public void setMigratedUser(boolean migratedUser) {
    this.migratedUser = migratedUser;
  }

  public List<String> getUserAdminChannels() {
    return userAdminChannels;
  }

  public void setUserAdminChannels(List<String> userAdminChannels) {
    this.userAdminChannels = userAdminChannels;
  }

  public List<String> getRegisteredPurchaseTokens() {
    return registeredPurchaseTokens;
  }

  public void setRegisteredPurchaseTokens(List<String> registeredPurchaseTokens) {
    this.registeredPurchaseTokens = registeredPurchaseTokens;
  }

  public boolean isInfoUpdated() {
    return infoUpdated;
  }

  public void setInfoUpdated(boolean infoUpdated) {
    this.infoUpdated = infoUpdated;
  }
}
