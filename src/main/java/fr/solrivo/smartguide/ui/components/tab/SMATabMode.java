package fr.solrivo.smartguide.ui.components.tab;

/**
 * VERTICAL: the icon above the title; HORIZONTAL: beside it.
 */
public enum SMATabMode
{
	VERTICAL,
	HORIZONTAL
}
