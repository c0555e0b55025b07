/*
 * Stand-in for the outside weather API of N4 Energy Manager (not the real service).
 * Places come from a small list of real cities; temperatures are computed from position and time.
 */
package standin.weather;

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class Weather {
    record Place(String location, double latitude, double longitude) {
    }

    private static final List<Place> PLACES = List.of(
            new Place("London, United Kingdom", 51.5074, -0.1278),
            new Place("Manchester, United Kingdom", 53.4808, -2.2426),
            new Place("Edinburgh, United Kingdom", 55.9533, -3.1883),
            new Place("Belfast, United Kingdom", 54.5973, -5.9301),
            new Place("Dublin, Ireland", 53.3498, -6.2603),
            new Place("Cork, Ireland", 51.8985, -8.4756),
            new Place("Paris, France", 48.8566, 2.3522),
            new Place("Berlin, Germany", 52.5200, 13.4050),
            new Place("Amsterdam, Netherlands", 52.3676, 4.9041),
            new Place("Brussels, Belgium", 50.8503, 4.3517),
            new Place("Madrid, Spain", 40.4168, -3.7038),
            new Place("Lisbon, Portugal", 38.7223, -9.1393),
            new Place("Rome, Italy", 41.9028, 12.4964),
            new Place("Zurich, Switzerland", 47.3769, 8.5417),
            new Place("Vienna, Austria", 48.2082, 16.3738),
            new Place("Prague, Czechia", 50.0755, 14.4378),
            new Place("Warsaw, Poland", 52.2297, 21.0122),
            new Place("Copenhagen, Denmark", 55.6761, 12.5683),
            new Place("Stockholm, Sweden", 59.3293, 18.0686),
            new Place("Oslo, Norway", 59.9139, 10.7522),
            new Place("Helsinki, Finland", 60.1699, 24.9384),
            new Place("Athens, Greece", 37.9838, 23.7275),
            new Place("Istanbul, Turkey", 41.0082, 28.9784),
            new Place("Moscow, Russia", 55.7558, 37.6173),
            new Place("Cairo, Egypt", 30.0444, 31.2357),
            new Place("Nairobi, Kenya", -1.2921, 36.8219),
            new Place("Johannesburg, South Africa", -26.2041, 28.0473),
            new Place("Dubai, United Arab Emirates", 25.2048, 55.2708),
            new Place("Mumbai, India", 19.0760, 72.8777),
            new Place("New Delhi, India", 28.6139, 77.2090),
            new Place("Singapore, Singapore", 1.3521, 103.8198),
            new Place("Hong Kong, China", 22.3193, 114.1694),
            new Place("Shanghai, China", 31.2304, 121.4737),
            new Place("Seoul, South Korea", 37.5665, 126.9780),
            new Place("Tokyo, Japan", 35.6762, 139.6503),
            new Place("Sydney, Australia", -33.8688, 151.2093),
            new Place("Melbourne, Australia", -37.8136, 144.9631),
            new Place("Auckland, New Zealand", -36.8485, 174.7633),
            new Place("New York, United States", 40.7128, -74.0060),
            new Place("Chicago, United States", 41.8781, -87.6298),
            new Place("Los Angeles, United States", 34.0522, -118.2437),
            new Place("Toronto, Canada", 43.6532, -79.3832),
            new Place("Vancouver, Canada", 49.2827, -123.1207),
            new Place("Mexico City, Mexico", 19.4326, -99.1332),
            new Place("São Paulo, Brazil", -23.5505, -46.6333),
            new Place("Buenos Aires, Argentina", -34.6037, -58.3816));

    private Weather() {
    }

    /** Places whose name contains the query (ignoring case and accents), those starting with it first. */
    static List<Place> geocode(String query) {
        String q = fold(query);
        if (q.isEmpty()) {
            return List.of();
        }
        return PLACES.stream()
                .filter(p -> fold(p.location()).contains(q))
                .sorted(Comparator.comparing(p -> !fold(p.location()).startsWith(q)))
                .collect(Collectors.toList());
    }

    private static String fold(String s) {
        String decomposed = Normalizer.normalize(s.trim(), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Air temperature in °C at a position and time: a mean from latitude, a seasonal swing by day of year
     * (opposite in the southern hemisphere), a daily swing by local solar hour, and a smooth, repeatable
     * day-to-day variation seeded by the position.
     */
    static double temperature(double latitude, double longitude, Instant time) {
        double lat = Math.toRadians(latitude);
        double mean = -15 + 42 * Math.cos(lat);
        double seasonAmplitude = 1 + 10 * Math.abs(Math.sin(lat));

        ZonedDateTime utc = time.atZone(ZoneOffset.UTC);
        double dayOfYear = utc.getDayOfYear() - 1 + utc.getHour() / 24.0;
        double hemisphere = latitude < 0 ? -1 : 1;
        double season = -hemisphere * seasonAmplitude * Math.cos(2 * Math.PI * (dayOfYear - 20) / 365.25);

        double solarHour = utc.getHour() + utc.getMinute() / 60.0 + longitude / 15;
        double daily = 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);

        long seed = Math.round(latitude * 1000) * 1_000_003L + Math.round(longitude * 1000);
        double hours = time.getEpochSecond() / 3600.0;
        double variation = 3 * smoothNoise(seed, hours / 24) + 0.5 * noise(~seed, (long) Math.floor(hours));

        return Math.round((mean + season + daily + variation) * 10) / 10.0 + 0.0;
    }

    /** Noise in [-1, 1] that moves smoothly between whole values of x. */
    private static double smoothNoise(long seed, double x) {
        long i = (long) Math.floor(x);
        double f = x - i;
        f = f * f * (3 - 2 * f);
        return noise(seed, i) * (1 - f) + noise(seed, i + 1) * f;
    }

    /** Repeatable value in [-1, 1] for a seed and an index (SplitMix64 mixing). */
    private static double noise(long seed, long index) {
        long z = seed + index * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (z >>> 11) * 0x1.0p-53 * 2 - 1;
    }
}
