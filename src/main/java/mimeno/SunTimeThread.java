/*
 * Runs Place.calculate for one place, day of year and sunrise flag on its own thread named
 * SunTime.
 */
package mimeno;

final class SunTimeThread extends Thread {
  private final Place place;
  private int dayOfYear;
  private boolean sunrise;
  

  SunTimeThread(final Place place, final int dayOfYear, final boolean sunrise) {
    super("SunTime");

    this.place = place;
    this.dayOfYear = dayOfYear;
    this.sunrise = sunrise;
  }

  public final void run() {
    Place.calculate(place, dayOfYear, sunrise);
  }
}
