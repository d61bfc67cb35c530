/*
 * Reply to a clone request: the local path and a message.
 */
package com.talnera.javadoc.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CloneResponseDto {
    private String localPath;
    private String message;
}
