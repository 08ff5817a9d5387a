/*
 * Stand-in for the RealTimes SDK's ScorePair (its obfuscated package "mh"; the SDK can't be had):
 * how a story's photos score against a template - the number of photos with an important tag and
 * the summed score of their optional tags.
 */
package mh;

public class ScorePair {

    public final float importantCount;
    public final float optionalScore;

    public ScorePair(float importantCount, float optionalScore) {
        this.importantCount = importantCount;
        this.optionalScore = optionalScore;
    }
}
