// Stand-in for Google Play services' "not available" error (no Play services here).
package playservices;

public class PlayServicesUnavailableException extends Exception {
    public PlayServicesUnavailableException(String message) {
        super(message);
    }
}
