package ayar.oktay.http;

/**
 * One form field of a POST, PUT or DELETE request.
 */
final class RequestArgument {
    final String parameter;
    final String value;

    RequestArgument(String parameter, String value) {
        this.parameter = parameter;
        this.value = value;
    }

    @Override
    public String toString() {
        return this.parameter + "=" + this.value;
    }
}
