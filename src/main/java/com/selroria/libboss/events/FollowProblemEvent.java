/*
 * Carries the arguments for following or unfollowing a problem: its coid, the follow flag and a
 * marker id, plus a jump flag that only the four-argument constructor sets.
 */
package com.selroria.libboss.events;

public class FollowProblemEvent {
  public static class Arg {
    public String coid;
    public Boolean follow;
    public Integer markerid;
    public boolean jump;

    public Arg(String coid, Boolean follow, Integer markerid) {
      this.coid = coid;
      this.follow = follow;
      this.markerid = markerid;
    }

    public Arg(boolean jump, String coid, Boolean follow, Integer markerid) {
      this.jump = jump;
      this.coid = coid;
      this.follow = follow;
      this.markerid = markerid;
    }
  }
}
