/*
 * Compares TrigMath's inverse functions with Java SE Math over typical and extreme inputs, and
 * checks its hour, quotient and rounding helpers with worked values.
 */
package mimeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrigMathTest {

    @Test
    public void inverseFunctionsMatchJavaSe() {
        // The large tangents, such as -50 and 1000, test results near ±π/2.
        double[] tangents = {-50, -2.5, -1, -0.3, 0, 0.2, 0.5, 1, 2, 3, 1000};
        for (int i = 0; i < tangents.length; i++) {
            assertEquals(Math.atan(tangents[i]), TrigMath.atan(tangents[i]), 1e-9);
        }
        double[] sines = {-1, -0.9, -0.5, 0, 0.3, 0.7, 0.75, 0.99, 1};
        for (int i = 0; i < sines.length; i++) {
            assertEquals(Math.asin(sines[i]), TrigMath.asin(sines[i]), 1e-9);
            // acos answers in degrees.
            assertEquals(Math.toDegrees(Math.acos(sines[i])), TrigMath.acos(sines[i]), 1e-7);
        }
        // Inputs outside [-1, 1] give NaN.
        assertTrue(Double.isNaN(TrigMath.asin(1.5)));
        assertTrue(Double.isNaN(TrigMath.acos(-1.5)));
    }

    @Test
    public void hoursMillisQuotientsAndRounding() {
        // 1.5 hours times 3600000 ms gives 5400000 ms, and the sign is kept.
        assertEquals(5400000L, TrigMath.toMillis(1.5));
        assertEquals(-5400000L, TrigMath.toMillis(-1.5));
        assertEquals(3, TrigMath.quotient(17, 5));
        assertEquals(0, TrigMath.quotient(4, 5));
        // Rounding to 2 places acts on the magnitude: -12.346 becomes -12.35 and 12.344 becomes
        // 12.34.
        assertEquals(-12.35, TrigMath.roundDegreeMinutes(-12.346, 2), 1e-9);
        assertEquals(12.34, TrigMath.roundDegreeMinutes(12.344, 2), 1e-9);
    }
}
