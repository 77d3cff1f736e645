package fr.solrivo.smartguide.widgetcontroller.layout.enumeration;

/**
 * How a screen comes in.
 */
public enum FragmentAnimation
{
	NULL,
	FADE,
	SLIDE_RIGHT,
	FLIP
}
