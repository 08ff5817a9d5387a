/*
 * Supplies a single float score from whatever implements it.
 */
package app.media4;

public interface ScoreProvider {
    float getScore();
}
