package my.app.malover100;

public final class Manifest {
    /**
     * Package-scoped permission name.
     */
    public static final class permission {
        /** The fixed C2D messaging service permission.
         * <p>Type: STRING
         */
        public static final java.lang.String C2D_MESSAGE = "my.app.malover100.permission.C2D_MESSAGE";
    }
}
