/*
 * Holds question data as a mutable bean extending BaseQuestion: its maps and list start empty,
 * version defaults to zero, and the remaining fields stay null until their setters run.
 */
package com.ixrario.sdk.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Question extends BaseQuestion {

    /**
     * Getters return this map itself rather than a copy, so changes made by callers show up here;
     * the setter can replace it, even with null.
     */
    private HashMap<String, Answer> answers = new HashMap<>();
    private String category;
    private String categoryId;
    private String dismissable;
    private HashMap<String, String> parameters = new HashMap<>();
    private List<SubQuestion> questions = new ArrayList<>();
    private String url;
    /**
     * Primitive int, so a missing value reads as 0 rather than null.
     */
    private int version;
    /**
     * Boxed Boolean, so it can be null; code such as if (q.getWaitForServer()) throws
     * NullPointerException when the value was never set.
     */
    private Boolean waitforserver;

    public HashMap<String, Answer> getAnswers() {
        return answers;
    }

    public String getCategory() {
        return category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getDismissable() {
        return dismissable;
    }

    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public List<SubQuestion> getQuestions() {
        return questions;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public Boolean getWaitForServer() {
        return waitforserver;
    }

    public void setAnswers(HashMap<String, Answer> answers) {
        this.answers = answers;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setDismissable(String dismissable) {
        this.dismissable = dismissable;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setQuestions(List<SubQuestion> questions) {
        this.questions = questions;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWaitForServer(Boolean waitForServer) {
        this.waitforserver = waitForServer;
    }
}
