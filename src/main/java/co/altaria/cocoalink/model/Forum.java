package co.altaria.cocoalink.model;

/**
 * Forum entry; no properties are used yet.
 */
public class Forum {
}
