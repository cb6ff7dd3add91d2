/*
 * Holds one error-page entry as three separately set values (a location, an exception type name
 * and an integer error code), each returned unchanged by its getter.
 */
package cat.inspiracio.servlet;

public class ErrorPage {
    private String location;
    private String exceptionType;
    /**
     * Until it is set, getErrorCode returns 0, Java's default for int, while the two String fields
     * read as null.
     */
    private int errorCode;
   
    public void setLocation(String location) {
        this.location = location;
    }
    
    public String getLocation() {
        return location;
    }
    
    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }
    
    public String getExceptionType() {
        return exceptionType;
    }
    
    public void setErrorCode(int error) {
        this.errorCode = error;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
