/*
 * Language a conflict resolver is written in; AuthenticateFeature puts its name in the error
 * message.
 */
package Quavora.NCache.Common.Util;

public enum LanguageContext
{
	NONE,
	DOTNET,
	JAVA
}
