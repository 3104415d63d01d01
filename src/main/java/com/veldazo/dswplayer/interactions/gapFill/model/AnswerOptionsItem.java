package com.veldazo.dswplayer.interactions.gapFill.model;

/**
 * One option of a gap-fill gap (content JSON {option, isCorrect}) and whether the user picked it.
 */
public class AnswerOptionsItem {
  private String option;
  private Boolean isCorrect;
  private Boolean isUserSelected = false;

  public String getOption() {
    return option;
  }

  public void setOption(String option) {
    this.option = option;
  }

  public Boolean isCorrect() {
    return isCorrect;
  }

  public void setCorrect(Boolean correct) {
    isCorrect = correct;
  }

  public Boolean isUserSelected() {
    return isUserSelected;
  }

  public void setUserSelected(Boolean userSelected) {
    isUserSelected = userSelected;
  }
}
