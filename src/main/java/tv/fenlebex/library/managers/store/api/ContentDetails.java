/*
 * Holds the extended details of a content item, which Gson maps from JSON keys of the same names
 * and Java serialization can pass between components. Gson runs the no-argument constructor, so
 * any key missing from the JSON keeps its initializer: empty strings and lists, zero numbers, and
 * "0" for the age rating description. Only director, genres and actors are read back.
 */
package tv.fenlebex.library.managers.store.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContentDetails implements Serializable {

  @SerializedName("ageRatingDescription")
  private String ageRatingDescription = "0";

  @SerializedName("year")
  private int year = 0;

  @SerializedName("director")
  private String director = "";

  @SerializedName("genres")
  private ArrayList<String> genres = new ArrayList<String>();

  @SerializedName("actors")
  private String actors = "";

  @SerializedName("producer")
  private String producer = "";

  @SerializedName("id")
  private String id = "";

  @SerializedName("description")
  private String description = "";

  @SerializedName("awards")
  private String awards = "";

  @SerializedName("countries")
  private String countries = "";

  @SerializedName("imdbRating")
  private float imdbRating = 0;

  @SerializedName("metascore")
  private float metascore = 0;

  @SerializedName("rottenTomatoes")
  private int rottenTomatoes = 0;

  @SerializedName("imdbId")
  private String imdbId = "";

  @SerializedName("imdbVotes")
  private String imdbVotes = "";

  @SerializedName("languages")
  private ArrayList<String> languages = new ArrayList<String>();

  /**
   * Ctor
   */
  public ContentDetails() {

  }

  public String getDirector() {
    return director;
  }

  /**
   * Returns the live list, not a copy, so a caller that adds or removes genres changes this
   * object.
   */
  public ArrayList<String> getGenres() {
    return genres;
  }

  public String getActors() {
    return actors;
  }
}
