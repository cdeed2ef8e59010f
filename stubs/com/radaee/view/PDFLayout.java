package com.radaee.view;

/**
 * Stand-in for the PDF renderer's page layout (the renderer is served nowhere): only the type,
 * which the viewer's listener names.
 */
public class PDFLayout {
}
