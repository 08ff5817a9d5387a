/*
 * Built from a Source and has no other members.
 */
package app.misc;

import sources.Source;

public class SourceHolder {

    public SourceHolder(Source source){
    }
}
