/*
 * What SMADialog reports: right button positive, left button negative.
 */
package fr.solrivo.smartguide.ui.components.dialog;

public enum SMADialogAction
{
	POSITIVE,
	NEGATIVE
}
