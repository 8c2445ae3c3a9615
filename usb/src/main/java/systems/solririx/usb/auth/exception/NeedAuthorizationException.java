package systems.solririx.usb.auth.exception;

public class NeedAuthorizationException extends Exception {
}
