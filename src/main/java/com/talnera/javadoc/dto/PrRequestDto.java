/*
 * Request to open a pull request from the repository at repoPath.
 */
package com.talnera.javadoc.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrRequestDto {
    private String title;
    private String body;
    private String branch;
    private String base;
    private String repoPath;
}
