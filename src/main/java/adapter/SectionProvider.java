/*
 * Contract for adapters that report a section for each position; the section's string form is what
 * gets shown.
 */
package adapter;

public interface SectionProvider {

    interface Section2 {
        String toString();
    }

    Section2 sectionAt(int pos);
}
