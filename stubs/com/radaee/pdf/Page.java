package com.radaee.pdf;

/**
 * Stand-in for the PDF renderer's page (the renderer is served nowhere): only its annotation type,
 * which the viewer's listener names. The stand-in reads no annotations.
 */
public class Page {
    public class Annotation {
    }
}
