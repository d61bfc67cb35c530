package com.talnera.javadoc.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for cloning a repository into the home directory.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CloneRequestDto {
    private String repoUrl;
    /** Folder relative to the user's home directory */
    private String targetPath;
}
