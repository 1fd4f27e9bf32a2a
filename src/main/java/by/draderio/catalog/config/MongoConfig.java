/*
 * An empty class that declares no fields, methods or annotations.
 */
package by.draderio.catalog.config;

public class MongoConfig {
}
