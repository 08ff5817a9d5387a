package com.altarel.IMP.realtimes.aistories;

import java.util.Date;
import java.util.List;

/**
 * A kind of story recognised from its photos' tags (a beach day, a birthday...): the tags that
 * must show on some photos (important) and those that add to the match (optional), the dates its
 * stories must lie within, and the titles such a story takes in turn.
 */
public class TagsEnhancedStoryTemplate {

    private final String templateName;
    private final List<String> titles;
    private final List<String> importantTags;
    private final List<String> optionalTags;
    private final Date startDate;
    private final Date endDate;

    public TagsEnhancedStoryTemplate(String templateName, List<String> titles, List<String> importantTags,
                                     List<String> optionalTags, Date startDate, Date endDate) {
        this.templateName = templateName;
        this.titles = titles;
        this.importantTags = importantTags;
        this.optionalTags = optionalTags;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getTemplateName() {
        return templateName;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<String> getImportantTags() {
        return importantTags;
    }

    public List<String> getOptionalTags() {
        return optionalTags;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
