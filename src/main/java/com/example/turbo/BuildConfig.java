package com.example.turbo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.turbo";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0";
    public static final int VERSION_CODE = 3;

    // --- SISTEMA DE LICENCIAS ---
    // URL base del servidor de licencias
    public static final String LICENSE_SERVER = "https://turbo.updates.example";
    // Public key P-256 que verifica firmas del servidor
    public static final String LICENSE_PUBLIC_KEY = "MFkwEwSUGqZNbu9HEXKKEpNJzo7IVSjRUbTOGbwCAolSgFeX6CICdubLAQpDlmFxRSDg/Uk1AzKteOnHv4SrrTcqbWkQaZS5vFwDhKfSQ0m4UFaHk2R/gIjUOs==";

    // --- URLs DE ACTUALIZACIÓN AUTOMÁTICA ---
    public static final String UPDATE_URL = "https://updates.example/apk/turbo2.json";
    public static final String NUEVA_URL = "https://updates.example/apk/TurboCarretera.apk";
    public static final boolean PUENTE = false;
}
