package ah;

/**
 * A genre of a featured track, as the track service sends it (JSON).
 */
public class CloudGenre {
    public String name;
}
