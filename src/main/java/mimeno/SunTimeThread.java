package mimeno;

/**
 * Runs Place.calculate on a separate thread named SunTime.
 */
final class SunTimeThread extends Thread {
  private final Place place;
  private int hour;
  private boolean sunrise;
  

  SunTimeThread(final Place place, final int hour, final boolean sunrise) {
    super("SunTime");

    this.place = place;
    this.hour = hour;
    this.sunrise = sunrise;
  }

  public final void run() {
    Place.calculate(place, hour, sunrise);
  }
}
