/*
 * Reply after a pull request request: its URL and a message.
 */
package com.talnera.javadoc.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PrResponseDto {
    private String prUrl;
    private String message;
}
